/*
 * Shows the phone number and avatar taken from the current session, with no network call, and
 * forwards logout to the session. The state holds empty strings until refresh() is called.
 */
package com.pritarel.app.ui.customer

import androidx.lifecycle.ViewModel
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.core.asStringOrEmpty
import com.pritarel.app.core.fieldOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 「我的」身份页：只展示头像、手机号和退出。
 * 手机号/头像直接取自当前会话，不额外打 API。
 */
class DMineViewModel : ViewModel() {

    private val session = ServiceLocator.session

    data class UiState(
        val phone: String = "",
        val avatar: String = "",
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    fun refresh() {
        /**
         * This is a one-time snapshot: later session changes show only after refresh() is called
         * again.
         */
        val s = session.state.value
        _state.update {
            it.copy(
                phone = s.user.fieldOrNull("phone").asStringOrEmpty(),
                avatar = s.profile.fieldOrNull("avatar").asStringOrEmpty(),
            )
        }
    }

    fun logout() {
        session.clearLogin()
    }
}
