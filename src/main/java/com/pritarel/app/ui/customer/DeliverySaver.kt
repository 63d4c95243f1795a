/*
 * Downloads delivery images one by one on the IO dispatcher and stores each in the gallery via
 * ImagePicking. save launches a coroutine in the given scope and keeps its Job, which the saving
 * flag reads to reject overlapping runs. Progress goes to onUpdate on the main dispatcher, then a
 * toast reports the counts.
 */
package com.pritarel.app.ui.customer

import android.content.Context
import com.pritarel.app.core.AppConfig
import com.pritarel.app.core.AppEvents
import com.pritarel.app.util.ImagePicking
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 逐张下载交付图片并保存到相册，并通过回调汇报「保存中 i/N」进度。
 */
class DeliverySaver(private val scope: CoroutineScope) {

    /** 逐张保存中——save 据此防止重复触发。*/
    val saving: Boolean get() = job?.isActive == true
    private var job: Job? = null

    fun save(
        context: Context,
        orderNo: String,
        urls: List<String>,
        onUpdate: (saving: Boolean, status: String) -> Unit,
    ) {
        // An empty list does nothing and gets no callback.
        if (urls.isEmpty() || saving) return
        onUpdate(true, "保存中 1/${urls.size}")
        job = scope.launch {
            var okCount = 0
            var failCount = 0
            withContext(Dispatchers.IO) {
                val client = OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build()
                val base = AppConfig.BASE_URL.trimEnd('/')
                urls.forEachIndexed { i, rawUrl ->
                    withContext(Dispatchers.Main) { onUpdate(true, "保存中 ${i + 1}/${urls.size}") }
                    try {
                        // Relative paths are joined to the base URL with its trailing slash
                        // removed, so "/img/a.jpg" gets exactly one slash.
                        val url = if (rawUrl.startsWith("http")) rawUrl else base + rawUrl
                        client.newCall(Request.Builder().url(url).get().build()).execute().use { r ->
                            val bytes = r.body?.bytes()
                            // A non-2xx status, a missing body or an empty body each count as one
                            // failure.
                            if (!r.isSuccessful || bytes == null || bytes.isEmpty()) {
                                failCount++
                                return@use
                            }
                            // A header such as "image/png; charset=x" becomes "image/png" and
                            // gives ".png". With no header, the file is saved as JPEG.
                            val mime = r.header("Content-Type")?.substringBefore(';') ?: "image/jpeg"
                            val ext = if (mime.contains("png")) ".png" else ".jpg"
                            // The index i keeps names distinct when two images finish in the same
                            // millisecond.
                            val name = "pritarel_${orderNo.takeLast(8)}_${System.currentTimeMillis()}_$i$ext"
                            if (ImagePicking.saveBytesToGallery(context, name, mime, bytes)) okCount++ else failCount++
                        }
                    } catch (_: Exception) {
                        // A network or save exception fails only this image, and the loop moves
                        // on.
                        failCount++
                    }
                }
            }
            AppEvents.toast(if (failCount == 0) "已保存 $okCount 张到相册" else "已保存 $okCount 张，失败 $failCount 张")
            // An empty status with false tells the caller that saving has ended.
            onUpdate(false, "")
        }
    }
}
