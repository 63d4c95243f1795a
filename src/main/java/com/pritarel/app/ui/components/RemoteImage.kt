/*
 * Shows a network image cropped to fill a fixed size and clipped to a shape; the square overload
 * passes its size as both width and height. The URL goes through ImageLoader.modelFor before
 * reaching Coil's AsyncImage.
 */
package com.pritarel.app.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import coil3.compose.AsyncImage
import com.pritarel.app.util.ImageLoader
import com.pritarel.shared.R

/** 正方形网络图。 */
@Composable
fun RemoteImage(url: String, size: Dp, modifier: Modifier = Modifier, shape: Shape = RectangleShape) {
    RemoteImage(url, size, size, modifier, shape)
}

/** 网络图（裁切填满）；加载中或失败时显示占位图。 */
@Composable
fun RemoteImage(url: String, width: Dp, height: Dp, modifier: Modifier = Modifier, shape: Shape = RectangleShape) {
    val placeholder = painterResource(R.drawable.placeholder)
    // The same placeholder covers loading, failure and a null model. With contentDescription null,
    // accessibility services treat the image as decorative.
    AsyncImage(
        model = ImageLoader.modelFor(url),
        contentDescription = null,
        modifier = modifier.size(width, height).clip(shape),
        placeholder = placeholder,
        error = placeholder,
        fallback = placeholder,
        contentScale = ContentScale.Crop,
    )
}
