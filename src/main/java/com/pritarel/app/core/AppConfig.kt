/*
 * Resolves the backend base URL on every read: a non-blank system property wins, otherwise the
 * build-time value is used.
 */
package com.pritarel.app.core

import com.pritarel.customer.BuildConfig

object AppConfig {
    /** 系统属性 [BASE_URL_PROPERTY] 可把后端指向本机（测试与本地运行用）。 */
    const val BASE_URL_PROPERTY = "pritarel.baseUrl"

    val BASE_URL: String get() = System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: BuildConfig.BASE_URL
}
