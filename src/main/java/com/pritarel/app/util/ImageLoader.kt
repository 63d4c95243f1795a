/*
 * Turns stored image paths into Coil models. "/uploads/a.png" becomes BASE_URL without its
 * trailing slash, then "/uploads/a.png".
 */
package com.pritarel.app.util

import com.pritarel.app.core.AppConfig

/** Coil 的图片模型：相对路径补上后端地址；带协议的地址（http(s)、data:、content: …）原样使用。 */
object ImageLoader {
    fun modelFor(url: String): String = when {
        // Blank input passes through unchanged, and anything containing "://" counts as already
        // absolute.
        url.isBlank() || url.startsWith("data:") || url.contains("://") -> url
        else -> AppConfig.BASE_URL.trimEnd('/') + "/" + url.trimStart('/')
    }
}
