/*
 * Loads one store's B home page by id and publishes it through a read-only StateFlow of UiState.
 * load() first marks the state as loading, then calls customerApi.storeBHome in viewModelScope. On
 * success it copies the store, rating, review count and packages into the state. On failure it
 * keeps any earlier data and sets an error message.
 */
package com.pritarel.app.ui.customer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.StoreBInfo
import com.pritarel.app.data.model.StoreBPackageDto
import com.pritarel.app.data.remote.CustomerApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DStoreBViewModel : ViewModel() {

    private val customerApi: CustomerApi = ServiceLocator.customerApi

    /**
     * loading starts as true, so the screen shows a loading state even before load() is first
     * called.
     */
    data class UiState(
        val loading: Boolean = true,
        val loadError: String = "",
        val store: StoreBInfo? = null,
        val rating: Double = 0.0,
        val reviewCount: Int = 0,
        val packages: List<StoreBPackageDto> = emptyList(),
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    fun load(storeBId: Long) {
        /**
         * Clearing loadError before the request stops a retry from showing the previous failure's
         * message while it loads.
         */
        _state.update { it.copy(loading = true, loadError = "") }
        viewModelScope.launch {
            runCatching { customerApi.storeBHome(storeBId) }
                .onSuccess { r ->
                    _state.update {
                        // loadError is not set here because it was already cleared when the
                        // request started.
                        it.copy(
                            loading = false,
                            store = r.store,
                            rating = r.rating,
                            reviewCount = r.reviewCount,
                            packages = r.packages,
                        )
                    }
                }
                .onFailure { e ->
                    _state.update { it.copy(loading = false, loadError = e.message ?: "加载失败，请稍后重试") }
                }
        }
    }
}
