/*
 * Caches values in memory by string key. A read that expects the wrong type yields null instead of
 * throwing, and clear empties every entry.
 */
package com.pritarel.app.core

import java.util.concurrent.ConcurrentHashMap

/** 上次成功加载的数据（内存），用于页面秒显。 */
object LastGood {
    @PublishedApi internal val values = ConcurrentHashMap<String, Any>()

    @Suppress("UNCHECKED_CAST")
    inline fun <reified T> get(key: String): T? = values[key] as? T

    fun put(key: String, value: Any) {
        values[key] = value
    }

    fun clear() = values.clear()
}
