package com.pritarel.app.ui.customer

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.pritarel.app.data.model.DeliveryPhoto
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.util.ImageLoader

// One page of the delivery photo gallery, with loading, error and retry handling.
@Composable
fun PagerScope.DeliveryGalleryPage(photos: List<DeliveryPhoto>, label: String, index: Int) {
        // index must lie within photos, or this throws.
        val photo = photos[index]
        //将url作为key参数
        val url=photo.url
        val showOriginal = remember(url) { mutableStateOf(false) }
        // Keyed on showOriginal too, so switching to the original clears any error left by the
        // preview.
        val isError = remember(url,showOriginal.value) { mutableStateOf(false) }
        // Likewise restarts in the loading state whenever the shown image switches from preview to
        // original.
        val isLoading = remember(url,showOriginal.value) { mutableStateOf(true) }
        // Keyed only on url, so the retry count carries over when switching to the original.
        val retryCount = remember(url) { mutableStateOf(0) }

        // A blank thumbUrl falls back to the full url.
        val displayUrl = if (showOriginal.value) photo.url else photo.thumbUrl.ifBlank { photo.url }

        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 使用 weight(1f) 占据大部分空间，保证图片有真实高度可加载
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center
            ) {
                // Bumping retryCount changes this key, so AsyncImage is discarded and recreated
                // and a fresh request starts even when displayUrl is unchanged.
                key(displayUrl, retryCount.value) {
                    AsyncImage(
                        model = ImageLoader.modelFor(displayUrl),
                        contentDescription = "$label，第 ${index + 1} 张${if (showOriginal.value) "原图" else "预览"}",
                        modifier = Modifier.fillMaxSize(),
                        onLoading = {
                            isLoading.value = true
                            isError.value = false
                        },
                        onSuccess = {
                            isLoading.value = false
                            isError.value = false
                        },
                        onError = {
                            isLoading.value = false
                            isError.value = true
                        },
                        contentScale = ContentScale.Fit
                    )
                }
                if (isLoading.value) {
                    Text("图片加载中...", color = Pal.ink65)
                }
                if (isError.value) {
                    PrimaryButton(
                        text = "图片加载失败，点击重试",
                        modifier = Modifier.padding(16.dp).heightIn(min = 48.dp),
                        onClick = { retryCount.value++ }
                    )
                }
            }
            // Shown only while a distinct thumbnail is on screen. With a blank or identical
            // thumbUrl the preview already is the original. The switch is one-way.
            if (!showOriginal.value && photo.thumbUrl.isNotBlank() && photo.thumbUrl != photo.url) {
                TextButton(onClick = { showOriginal.value = true }) {
                    Text("查看原图", fontSize = 12.sp, color = Color.White)
                }
            }
        }

}
