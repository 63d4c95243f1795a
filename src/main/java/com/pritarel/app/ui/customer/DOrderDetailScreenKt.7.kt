package com.pritarel.app.ui.customer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pritarel.app.data.model.DeliveryPhoto

// Delivery photos laid out in rows of up to three equal-width cells.
@Composable
fun DeliveryPreviewGrid(
    photos: List<DeliveryPhoto>,
    label: String,
    onOpen: (Int) -> Unit,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val gap = 8.dp
        val count = photos.size
        // Fewer than three photos share the full width between them instead of leaving empty
        // cells.
        val cols = if (count < 3) count else 3
        // With no photos, cols is 0 and this width is not a finite size, but the loop below never
        // runs, so it is never used. Two photos give (maxWidth - 8dp) / 2 each.
        val cellWidth = (maxWidth - gap * (cols - 1)) / cols

        Column(verticalArrangement = Arrangement.spacedBy(gap)) {
            var offset = 0
            while (offset < count) {
                val take = minOf(cols, count - offset)
                val start = offset
                Row(
                    horizontalArrangement = Arrangement.spacedBy(gap),
                ) {
                    var col = 0
                    while (col < take) {
                        // A fresh val each pass, so every click lambda keeps its own index.
                        val cellIndex = start + col
                        Box(modifier = Modifier.width(cellWidth)) {
                            ShopPhotoWithCaption(
                                photo = photos[cellIndex],
                                aspectRatio = 1f,
                                contentDescription = "$label ${cellIndex + 1}/$count",
                                onClick = { onOpen(cellIndex) },
                            )
                        }
                        col++
                    }
                }
                // Stepping by 3 matches cols whenever there is more than one row.
                offset += 3
            }
        }
    }
}
