package com.pritarel.customer.scan

import java.net.URLDecoder

/** 把扫码内容折叠为纯 token */
object ScanHub {
    var onResult: ((String?) -> Unit)? = null

    /** 解析 QR：支持直接 token 字符串或 URL query 中的 token/scene 参数 */
    fun parseQrToken(raw: String): String {
        val s = raw.trim()
        if (s.isEmpty()) return ""
        // The first token or scene parameter wins; its value stops at & or #.
        val tokenParam = Regex("[?&](?:token|scene)=([^&#]+)").find(s)
        // A value that doesn't decode (a stray %) gives "", which callers report as unreadable.
        if (tokenParam != null) return runCatching { URLDecoder.decode(tokenParam.groupValues[1], "UTF-8") }.getOrDefault("")
        // With neither parameter, the whole trimmed string is the token.
        return s
    }

    fun submit(token: String?) {
        val cb = onResult
        onResult = null
        cb?.invoke(token)
    }
}
