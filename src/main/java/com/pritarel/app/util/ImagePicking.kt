/*
 * Image helpers for decoding, compressing, saving and camera capture. decodeSampled reads a Uri
 * twice, once for its size and once for a downsampled bitmap, and compressToDataUri builds on it.
 * saveBytesToGallery inserts into MediaStore and removes the row again if writing fails.
 * createCaptureUri gives the camera a FileProvider Uri.
 */
package com.pritarel.app.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File

/** 选图、拍照与保存图片。 */
object ImagePicking {
    private const val MAX_SIDE = 2048

    /** 按长边不超过 [MAX_SIDE] 降采样解码；读不出时为 null。 */
    fun decodeSampled(context: Context, uri: Uri): Bitmap? = runCatching {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This pass fills only outWidth and outHeight; the stream is consumed, so the real decode
        // opens a new one.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // A zero or negative size means the stream could not be opened or is not an image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null
        var sample = 1
        // Doubles with integer division. For 5000×3000: 5000/2 = 2500 is over 2048, 5000/4 = 1250
        // stops, so sample is 4.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        // Gives null when the Uri cannot be opened; any exception becomes null through
        // runCatching.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }.getOrNull()

    /** 压成不超过 maxBytes 的 JPEG data URI；逐步降低质量仍过大（或读不出）时为 null。 */
    fun compressToDataUri(context: Context, uri: Uri, maxBytes: Int = 800_000): String? {
        val bitmap = decodeSampled(context, uri) ?: return null
        // Tries quality 90, 75, 60, 45 and 30, and returns at the first that fits.
        for (quality in 90 downTo 30 step 15) {
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            if (out.size() <= maxBytes) {
                // NO_WRAP keeps the base64 on one line, as a data URI needs.
                return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            }
        }
        return null
    }

    /** 写入系统相册（MediaStore 图片库）；成功为 true。 */
    fun saveBytesToGallery(context: Context, name: String, mime: String, bytes: ByteArray): Boolean {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, mime)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                // IS_PENDING keeps the item hidden from other apps until the write finishes.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        // A failed insert and a null Uri both return false before anything is written.
        val uri = runCatching { resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) }.getOrNull() ?: return false
        return try {
            // A null stream is turned into an exception, so the catch below deletes the empty row.
            resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: error("no output stream")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
            }
            true
        } catch (_: Exception) {
            // Removes the placeholder row, so no empty image is left in the gallery.
            resolver.delete(uri, null, null)
            false
        }
    }

    /** 相机拍照的目标 Uri：缓存目录 captures/ 下的新文件，经 FileProvider 授权。 */
    fun createCaptureUri(context: Context, seed: Long): Uri {
        // mkdirs does nothing when the directory already exists.
        val dir = File(context.cacheDir, "captures").apply { mkdirs() }
        // The seed and the current millis are both in the name, so repeated calls with one seed
        // differ unless they fall in the same millisecond.
        val file = File(dir, "capture_${seed}_${System.currentTimeMillis()}.jpg")
        // getUriForFile throws unless a provider with this authority covers the captures directory
        // under cacheDir.
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }
}
