/*
 * Holds the notification list in one StateFlow. load replaces the list from the server. markRead
 * flips one item to read locally before it tells the server, so the unread count drops at once.
 * Both launch in viewModelScope, so their work ends when the view model is cleared.
 */
package com.pritarel.app.ui.messages

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.remote.NotificationItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 消息列表：加载通知，点开时标为已读。 */
class MessagesViewModel : ViewModel() {
    /**
     * loading starts true, so the first frame shows loading until load finishes with success or
     * failure.
     */
    data class UiState(val loading: Boolean = true, val list: List<NotificationItem> = emptyList(), val error: String = "") {
        /**
         * Computed on every read, so it always matches the current list; three items with one read
         * gives 2.
         */
        val unread: Int get() = list.count { !it.read }
    }

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    fun load() {
        viewModelScope.launch {
            try {
                val list = ServiceLocator.commonApi.notifications(false).list
                _state.update { it.copy(loading = false, list = list, error = "") }
            } catch (e: Exception) {
                // On failure the previous list is kept and only the error text changes; a null
                // message becomes an empty string.
                _state.update { it.copy(loading = false, error = e.message.orEmpty()) }
            }
        }
    }

    /** 未读的先在本地标为已读，再告知后端。 */
    fun markRead(item: NotificationItem) {
        // An already-read item skips both the state update and the network call.
        if (item.read) return
        _state.update { s -> s.copy(list = s.list.map { if (it.id == item.id) it.copy(read = true) else it }) }
        // A failing server call is swallowed, so the item stays read locally even when the server
        // was not told.
        viewModelScope.launch { runCatching { ServiceLocator.commonApi.markRead(item.id) } }
    }
}
