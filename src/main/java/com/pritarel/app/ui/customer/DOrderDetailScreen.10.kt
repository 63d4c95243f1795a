package com.pritarel.app.ui.customer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pritarel.app.data.model.DeliveryPhoto
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpxText
import kotlinx.coroutines.launch

// Full-screen dialog that pages through delivery photos with previous, next, save and close actions.
@Composable
fun DeliveryGallery(
    title: String,
    photos: List<DeliveryPhoto>,
    initialIndex: Int,
    saving: Boolean,
    savingText: String,
    onClose: () -> Unit,
    onSave: (DeliveryPhoto) -> Unit,
) {
    // The photo list must not be empty: for an empty list the index range is empty and coerceIn
    // throws. Otherwise an out-of-range start index is clamped, e.g. 7 with 3 photos opens page 2.
    val pagerState = rememberPagerState(
        initialPage = initialIndex.coerceIn(photos.indices),
        pageCount = { photos.size },
    )
    val scope = rememberCoroutineScope()
    // Back press or an outside tap closes through the same onClose as the close button. Turning
    // off the platform width lets the gallery fill the screen.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .background(Pal.paper)
                .padding(16.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Pages are zero-based, so the counter adds one: page 0 of 3 shows "1/3".
                Text(
                    title + " · " + (pagerState.currentPage + 1) + "/" + photos.size,
                    color = Pal.ink,
                    fontSize = rpxText(28),
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClose) { Text("关闭", color = Pal.brand, fontSize = rpxText(28)) }
            }
            HorizontalPager(pagerState, modifier = Modifier.fillMaxWidth().weight(1f)) { page ->
                DeliveryGalleryPage(photos, title, page)
            }
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Previous is disabled on the first page and next on the last, so neither button
                // can step past the ends.
                TextButton(
                    onClick = { scope.launch { showPreviousPhoto(pagerState, photos) } },
                    enabled = pagerState.currentPage > 0,
                ) { Text("上一张", color = Pal.brand, fontSize = rpxText(28)) }
                Text("左右滑动浏览", color = Pal.ink65, fontSize = rpxText(22))
                TextButton(
                    onClick = { scope.launch { showNextPhoto(pagerState, photos) } },
                    enabled = pagerState.currentPage < photos.lastIndex,
                ) { Text("下一张", color = Pal.brand, fontSize = rpxText(28)) }
            }
            // The button is disabled while saving, which blocks repeated saves. A blank savingText
            // falls back to the default label.
            PrimaryButton(
                text = if (saving) savingText.ifBlank { "保存中..." } else "保存当前原图",
                onClick = { photos.getOrNull(pagerState.currentPage)?.let(onSave) },
                enabled = !saving,
                modifier = Modifier.heightIn(min = 48.dp),
            )
        }
    }
}
