/*
 * Keeps the login state as a StateFlow backed by TokenStore. The initial value is rebuilt from the
 * stored token and JSON. Each change writes to storage before publishing the new state, so a
 * restart restores what was last shown.
 */
package com.pritarel.app.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject

data class SessionState(
    val isLoggedIn: Boolean = false,
    val user: JsonObject? = null,
    val profile: JsonObject? = null,
)

/** 登录状态：由 [TokenStore] 恢复，登录、me() 与退出时更新。 */
class Session(private val tokenStore: TokenStore) {
    private val _state = MutableStateFlow(restore())
    val state: StateFlow<SessionState> = _state.asStateFlow()

    private fun restore() = SessionState(
        isLoggedIn = tokenStore.token != null,
        user = parse(tokenStore.userJson),
        profile = parse(tokenStore.profileJson),
    )

    fun login(token: String, name: String?, phone: String?, dstoreId: Long) {
        tokenStore.save(token, name, phone, dstoreId)
        // Keeps the previous user and profile, which setUser fills in later.
        _state.value = _state.value.copy(isLoggedIn = true)
    }

    fun setUser(user: JsonObject?, profile: JsonObject?) {
        tokenStore.saveUser(user?.toString(), profile?.toString())
        _state.value = _state.value.copy(user = user, profile = profile)
    }

    fun clearLogin() {
        tokenStore.clear()
        LastGood.clear()
        // Resets to the all-default state. LastGood is also cleared, so the previous account's
        // cached data cannot show.
        _state.value = SessionState()
    }

    /**
     * Malformed or non-object stored JSON becomes null instead of failing the restore.
     */
    private fun parse(s: String?): JsonObject? =
        s?.let { runCatching { AppJson.parseToJsonElement(it) as? JsonObject }.getOrNull() }
}
