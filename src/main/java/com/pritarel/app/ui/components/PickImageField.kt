package com.pritarel.app.ui.components

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.ImagePicking
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 选图字段：从相册选图 → 交出 CropRequest（由页面显示 ImageCropOverlay 裁剪）→ 裁好的图上传，
 * 上传得到的地址经 onValueChange 写回。
 */
@Composable
fun PickImageField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    aspectRatio: Float,
    targetLongSide: Int,
    helper: String,
    onPickedBitmap: (CropRequest) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var uploading by remember { mutableStateOf(false) }
    // Launched in the composition's scope, so leaving the screen cancels an in-flight upload; that
    // cancellation is rethrown, not shown as a toast.
    val upload: (Bitmap) -> Unit = { cropped ->
        scope.launch {
            uploading = true
            try {
                // JPEG encoding and file writing run on Dispatchers.IO, using the cropped bitmap,
                // not the picked original.
                val uri = withContext(Dispatchers.IO) {
                    // Each crop goes to a millisecond-stamped file in cache/captures; mkdirs
                    // creates the folder on first use.
                    val file = File(File(context.cacheDir, "captures").apply { mkdirs() }, "crop_${System.currentTimeMillis()}.jpg")
                    file.outputStream().use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                    Uri.fromFile(file)
                }
                // The upload always uses the fixed tag "avatar", whatever the label. Only the
                // returned url reaches onValueChange, so a failed upload leaves value unchanged.
                onValueChange(ServiceLocator.api.uploadImage(context, uri, "avatar").url)
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                // Any other failure shows its message, or a generic upload-failed text when the
                // message is null.
                AppEvents.toast(e.message ?: "图片上传失败")
            } finally {
                // Reset in finally so the control is re-enabled after success, failure or
                // cancellation.
                uploading = false
            }
        }
    }
    // A null Uri means the picker was dismissed; nothing happens.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // decodeSampled returning null means the image could not be read: a toast asks for
            // another picture and no crop is requested.
            val bitmap = withContext(Dispatchers.IO) { ImagePicking.decodeSampled(context, uri) }
            if (bitmap == null) AppEvents.toast("图片读取失败，请换一张")
            else onPickedBitmap(CropRequest(bitmap, aspectRatio, targetLongSide, upload))
        }
    }
    Column(Modifier.fillMaxWidth().padding(vertical = rpx(18))) {
        Text(label, color = Pal.ink65, fontSize = rpxText(26))
        Row(Modifier.padding(top = rpx(12)), verticalAlignment = Alignment.CenterVertically) {
            // Preview of the current value as a 120-unit rounded thumbnail.
            RemoteImage(value, rpx(120), shape = RoundedCornerShape(rpx(16)))
            // The tap is disabled only while `uploading` is true, which blocks a second pick
            // during an upload.
            Text(
                if (uploading) "上传中..." else "选择图片",
                color = Pal.teal,
                fontSize = rpxText(26),
                modifier = Modifier
                    .padding(start = rpx(24))
                    .clickable(enabled = !uploading) { picker.launch("image/*") },
            )
        }
        // The helper line is omitted when blank.
        if (helper.isNotBlank()) Text(helper, color = Pal.ink45, fontSize = rpxText(22), modifier = Modifier.padding(top = rpx(8)))
    }
}
