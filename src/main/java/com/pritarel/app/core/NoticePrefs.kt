/*
 * Keeps dismissed notice ids per role as a string set in private preferences. Until
 * ServiceLocator.init sets a context, reads return empty and close does nothing.
 */
package com.pritarel.app.core

import android.content.Context

/** 已关闭的公告 id，按角色持久化。 */
object NoticePrefs {
    private fun prefs() = ServiceLocator.appContext?.getSharedPreferences("pritarel_notice", Context.MODE_PRIVATE)

    fun closedIds(role: String): Set<Long> =
        prefs()?.getStringSet("closed_$role", emptySet()).orEmpty().mapNotNull { it.toLongOrNull() }.toSet()

    fun close(role: String, id: Long) {
        val p = prefs() ?: return
        // Builds a new set instead of mutating the one getStringSet returned. Closing the same id
        // twice leaves one entry.
        p.edit().putStringSet("closed_$role", closedIds(role).map { it.toString() }.toSet() + id.toString()).apply()
    }
}
