package com.pritarel.app.ui.customer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pritarel.app.data.model.DeliveryPhoto
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

// Lays out the delivery photo preview grid: the first six photos in rows of tappable
// thumbnails, with the sixth cell showing how many more photos there are.
@Composable
private fun DeliveryPreviewGrid(
    photos: List<DeliveryPhoto>,
    label: String,
    onPhotoClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        val spacing = 8.dp
        // Fit as many 96dp cells as the width allows, held to 2–4 columns; e.g. 360dp gives 3.75,
        // so 3 columns.
        val columns = (maxWidth / 96.dp).toInt().coerceIn(2, 4)
        // Subtract the gaps between columns so a full row fills the width exactly; 360dp with 3
        // columns gives (360 - 16) / 3 ≈ 114.7dp per cell.
        val cellWidth = (maxWidth - spacing * (columns - 1)) / columns
        Column(
            verticalArrangement = Arrangement.spacedBy(spacing),
            horizontalAlignment = Alignment.Start,
        ) {
            // At most six photos are shown; the last row may be shorter, and an empty list draws
            // no rows.
            photos.take(6).chunked(columns).forEachIndexed { rowIndex, rowPhotos ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(spacing),
                    verticalAlignment = Alignment.Top,
                ) {
                    // photoIndex is the position in the full list, so taps open the matching
                    // photo.
                    rowPhotos.forEachIndexed { columnIndex, photo ->
                        val photoIndex = rowIndex * columns + columnIndex
                        Box(
                            modifier = Modifier
                                .size(cellWidth)
                                .clip(RoundedCornerShape(rpx(16)))
                                .clickable(
                                    role = Role.Button,
                                    onClickLabel = "浏览$label",
                                ) { onPhotoClick(photoIndex) }
                                .semantics(mergeDescendants = false) {
                                    // The total counts every photo, not just the six shown.
                                    contentDescription = "$label，第 ${photoIndex + 1} 张，共 ${photos.size} 张"
                                },
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Falls back to the full image when no thumbnail URL is set.
                            RemoteImage(
                                photo.thumbUrl.ifBlank { photo.url },
                                cellWidth,
                                cellWidth,
                            )
                            // Only the sixth cell gets the overlay, and only when photos are
                            // hidden; 9 photos show "+3". It is declared after the image so it
                            // draws on top.
                            if (photoIndex == 5 && photos.size > 6) {
                                Box(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .background(Color(0x990A3D17)),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        "+${photos.size - 6}",
                                        color = Pal.paper,
                                        fontSize = rpxText(34),
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
