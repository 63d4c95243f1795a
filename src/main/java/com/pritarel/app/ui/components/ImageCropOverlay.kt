/*
 * Full-screen crop overlay. A CropRequest carries the bitmap, the aspect ratio, the size cap and
 * the result callback. The frame size is fixed to the largest box of that ratio inside the bitmap.
 * Only its position, kept in bitmap pixels, changes as the user drags. Drawing converts between
 * bitmap pixels and screen pixels with one fit scale and offset. Confirm cuts the frame out of the
 * bitmap, scales it down when it is too large, calls onCropped and then onDismiss.
 */
package com.pritarel.app.ui.components

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** 一次裁剪：原图、宽高比、输出长边上限，以及裁好后的去处。 */
class CropRequest(
    val bitmap: Bitmap,
    val aspectRatio: Float,
    val targetLongSide: Int,
    val onCropped: (Bitmap) -> Unit,
)

/**
 * 全屏裁剪层（放在页面之后，盖住页面）：按宽高比取图内最大的裁剪框，拖动框选位置。
 * 确定后把裁出的图缩到长边不超过 targetLongSide 交给 onCropped；确定与取消都会 onDismiss。
 */
@Composable
fun ImageCropOverlay(request: CropRequest, onDismiss: () -> Unit) {
    val bmp = request.bitmap
    val ratio = request.aspectRatio
    // 裁剪框（原图像素）
    val frameW = if (bmp.width.toFloat() / bmp.height > ratio) bmp.height * ratio else bmp.width.toFloat()
    /**
     * Example: a 4000x3000 bitmap with ratio 1. 4000/3000 = 1.33 > 1, so frameW = 3000 * 1 = 3000
     * and frameH = 3000.
     */
    val frameH = frameW / ratio
    /**
     * Keyed on request, so a new request starts with a centred frame. The example above starts at
     * frameX = 500 and frameY = 0.
     */
    var frameX by remember(request) { mutableFloatStateOf((bmp.width - frameW) / 2) }
    var frameY by remember(request) { mutableFloatStateOf((bmp.height - frameH) / 2) }
    /**
     * System back acts like 取消.
     */
    BackHandler(onBack = onDismiss)
    Column(Modifier.fillMaxSize().background(Color.Black).pointerInput(Unit) {}.statusBarsPadding().navigationBarsPadding()) {
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            val density = LocalDensity.current
            val boxW = with(density) { maxWidth.toPx() }
            val boxH = with(density) { maxHeight.toPx() }
            // A uniform fit scale. With a 1080x1800 box and a 4000x3000 bitmap, scale = min(0.27,
            // 0.6) = 0.27, so the image is 1080x810 and top = (1800 - 810) / 2 = 495.
            val scale = min(boxW / bmp.width, boxH / bmp.height)
            val left = (boxW - bmp.width * scale) / 2
            val top = (boxH - bmp.height * scale) / 2
            // ContentScale.Fit places the image exactly where scale, left and top say, so the
            // overlay lines up with it.
            Image(bmp.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            Canvas(
                Modifier.fillMaxSize().pointerInput(request, scale) {
                    detectDragGestures { change, drag ->
                        change.consume()
                        // Screen drag is divided by scale to get bitmap pixels, then clamped so
                        // the frame stays inside the bitmap. When frameW equals the bitmap width,
                        // the range is 0..0 and the frame cannot move sideways.
                        frameX = (frameX + drag.x / scale).coerceIn(0f, bmp.width - frameW)
                        frameY = (frameY + drag.y / scale).coerceIn(0f, bmp.height - frameH)
                    }
                },
            ) {
                val x = left + frameX * scale
                val y = top + frameY * scale
                val w = frameW * scale
                val h = frameH * scale
                val shade = Color.Black.copy(alpha = 0.55f)
                // This and the next three rects shade the areas above, below, left of and right of
                // the frame. Together they leave only the frame unshaded.
                drawRect(shade, Offset(0f, 0f), Size(size.width, y))
                drawRect(shade, Offset(0f, y + h), Size(size.width, size.height - y - h))
                drawRect(shade, Offset(0f, y), Size(x, h))
                drawRect(shade, Offset(x + w, y), Size(size.width - x - w, h))
                // A 2-pixel white outline marks the frame.
                drawRect(Color.White, Offset(x, y), Size(w, h), style = Stroke(2f))
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = rpx(24), vertical = rpx(12))) {
            TextButton(onClick = onDismiss) { Text("取消", color = Color.White, fontSize = rpxText(30)) }
            Box(Modifier.weight(1f))
            // Coordinates and size are truncated to Int. shrink = targetLongSide / the longer
            // side, so a 3000x3000 crop with a 1080 target gives 0.36 and becomes 1080x1080. A
            // crop already within the target is passed on as is and never enlarged.
            TextButton(onClick = {
                val cropped = Bitmap.createBitmap(bmp, frameX.toInt(), frameY.toInt(), frameW.toInt(), frameH.toInt())
                val shrink = request.targetLongSide / max(cropped.width, cropped.height).toFloat()
                request.onCropped(
                    if (shrink < 1f) {
                        // coerceAtLeast(1) keeps each side at least one pixel when rounding would
                        // give zero.
                        Bitmap.createScaledBitmap(cropped, (cropped.width * shrink).roundToInt().coerceAtLeast(1), (cropped.height * shrink).roundToInt().coerceAtLeast(1), true)
                    } else cropped,
                )
                onDismiss()
            }) { Text("确定", color = Pal.paper, fontSize = rpxText(30)) }
        }
    }
}
