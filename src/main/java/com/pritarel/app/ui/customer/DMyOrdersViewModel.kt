/*
 * Holds the customer's orders and the selected tab for an orders screen, exposed as one StateFlow.
 * load fetches the user's orders, sorts them and stores them, and visibleOrders filters them by
 * activeTab. Reloads come from a 30-second polling loop and from AppEvents.ordersChanged, both
 * started in init and cancelled with viewModelScope.
 */
package com.pritarel.app.ui.customer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.data.remote.OrdersApi

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DMyOrdersViewModel(defaultTab: String = "ongoing") : ViewModel() {
    private val ordersApi: OrdersApi = ServiceLocator.ordersApi

    data class UiState(
        val activeTab: String = "ongoing",
        val allOrders: List<OrderItem> = emptyList(),
        val loading: Boolean = true,
        val refreshing: Boolean = false,
        val loadError: String = "",
    ) {
        /**
         * Recomputed on every read. Unknown keys such as "all" fall to else and show every order.
         * A "pending_review" order appears under both "ongoing" and "review".
         */
        val visibleOrders: List<OrderItem> get() = when (activeTab) {
            "completed" -> allOrders.filter { it.status == "completed" }
            "ongoing" -> allOrders.filter { it.status in ONGOING_STATUSES }
            "review" -> allOrders.filter { it.status == "pending_review" }
            // 待门店确认：对应 pending_payment
            "unpaid" -> allOrders.filter { it.status == "pending_payment" }
            "cancelled" -> allOrders.filter { it.status == "cancelled" }
            else -> allOrders
        }

        private companion object {
            val ONGOING_STATUSES = setOf(
                "pending_verify", "pending_dispatch", "pending_shoot",
                "arrived", "shooting", "pending_select", "pending_retouch", "pending_review",
            )
        }
    }

    val tabs: List<Pair<String, String>> = listOf(
        "all" to "全部",
        "ongoing" to "进行中",
        "unpaid" to "待门店确认",
        "completed" to "已完成",
        "cancelled" to "已取消",
        "review" to "待评价",
    )

    private val _state = MutableStateFlow(UiState(activeTab = defaultTab))
    val state: StateFlow<UiState> = _state.asStateFlow()

    init {
        // 每 30 秒轮询刷新
        viewModelScope.launch {
            // The first poll runs 30 seconds after creation, and the loop ends only when
            // viewModelScope is cancelled.
            while (true) {
                delay(30_000L)
                load()
            }
        }
        // 收到订单变更信号时立即刷新
        viewModelScope.launch {
            // Only positive timestamps trigger a reload.
            AppEvents.ordersChanged.collect { ts ->
                if (ts > 0L) load()
            }
        }
    }

    fun onTab(key: String) {
        if (key == _state.value.activeTab) return
        _state.update { it.copy(activeTab = key) }
    }

    fun load() {
        // While a request is in flight, further calls from polling, events or the UI return here
        // instead of starting a second request.
        if (_state.value.refreshing) return
        // The loading flag is true only when no orders are held yet, so a refresh over existing
        // data keeps showing the old list.
        _state.update { it.copy(loading = it.allOrders.isEmpty(), refreshing = true, loadError = "") }
        viewModelScope.launch {
            try {
                val data = ordersApi.list(sort = "desc", my = true)
                _state.update { it.copy(allOrders = sortOrders(data.list)) }
            } catch (e: Exception) {
                // Rethrown so that cancelling viewModelScope is not shown as a load error.
                if (e is CancellationException) throw e
                _state.update { it.copy(loadError = e.message ?: "网络不可用，请重试") }
            } finally {
                // Both flags are cleared even after a failure, so the refreshing guard doesn't
                // block later loads.
                _state.update { it.copy(loading = false, refreshing = false) }
            }
        }
    }

    /**
     * Lower dOrderSortRank comes first, and orders with equal rank are ordered newest createdAt
     * first.
     */
    private fun sortOrders(list: List<OrderItem>): List<OrderItem> =
        list.sortedWith(
            compareBy<OrderItem> { dOrderSortRank(it.status) }
                .thenByDescending { it.createdAt }
        )
}
