/*
 * Persists the token, name, phone, store id and cached user/profile JSON in one private
 * preferences file. Getters read on every access, and apply() updates the in-memory values at
 * once, so values saved earlier are visible immediately.
 */
package com.pritarel.app.core

import android.content.Context
import android.content.SharedPreferences

/** 登录凭据，存于 SharedPreferences，重启后仍保持登录。 */
class TokenStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("pritarel_auth", Context.MODE_PRIVATE)

    /**
     * An empty stored token counts as logged out, the same as no token.
     */
    val token: String? get() = prefs.getString(KEY_TOKEN, null)?.takeIf { it.isNotEmpty() }
    val name: String? get() = prefs.getString(KEY_NAME, null)
    val phone: String? get() = prefs.getString(KEY_PHONE, null)
    val userJson: String? get() = prefs.getString(KEY_USER, null)
    val profileJson: String? get() = prefs.getString(KEY_PROFILE, null)

    /**
     * Returns 0 when nothing has been saved.
     */
    fun dstoreId(): Long = prefs.getLong(KEY_DSTORE_ID, 0L)

    fun save(token: String, name: String?, phone: String?, dstoreId: Long) {
        // A null name or phone removes that key, because SharedPreferences treats putString with
        // null as a removal.
        prefs.edit().putString(KEY_TOKEN, token).putString(KEY_NAME, name).putString(KEY_PHONE, phone)
            .putLong(KEY_DSTORE_ID, dstoreId).apply()
    }

    fun saveUser(userJson: String?, profileJson: String?) {
        prefs.edit().putString(KEY_USER, userJson).putString(KEY_PROFILE, profileJson).apply()
    }

    /**
     * Wipes every key in this file, including the cached user and profile JSON.
     */
    fun clear() = prefs.edit().clear().apply()

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_NAME = "name"
        const val KEY_PHONE = "phone"
        const val KEY_DSTORE_ID = "dstoreId"
        const val KEY_USER = "user"
        const val KEY_PROFILE = "profile"
    }
}
