package com.pritarel.app.ui.customer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.LastGood
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.data.remote.OrdersApi
import com.pritarel.app.util.AppNotifier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class DHomeViewModel : ViewModel() {

    init {
        // 监听未读数变化,有新增未读时发系统通知
        viewModelScope.launch {
            ServiceLocator.commonApi.watchUnread { total, prev ->
                if (prev in 0 until total) {
                    ServiceLocator.appContext?.let {
                        AppNotifier.notify(it, total, "新的消息", "您有 ${total - prev} 条新消息，点击查看")
                    }
                }
            }
        }
        // 轮询未读待办通知:首轮只记录已有通知,之后每轮最多推送一条新通知
        viewModelScope.launch {
            val todoTypes = setOf("makeup_finish", "confirm_select", "delivery_upload", "order_completed")
            // 已见过的通知 id,只存内存用于去重
            val seen = LinkedHashSet<Long>()
            var primed = false
            while (true) {
                try {
                    val items = ServiceLocator.commonApi.notifications(true).list.filter { it.type in todoTypes && (it.refId ?: 0) > 0 }
                    // The first successful poll only records the existing ids, so old
                    // notifications never fire. If that poll fails, primed stays false and priming
                    // is retried.
                    if (!primed) {
                        try { seen.addAll(items.map { it.id }) } catch (_: Exception) {}
                        primed = true
                    } else {
                        // Only one new item is emitted per cycle. Any others stay unseen and are
                        // picked up in later cycles.
                        val fresh = items.firstOrNull { it.id !in seen }
                        if (fresh != null) {
                            seen.add(fresh.id)
                            // Iteration follows insertion order, so take() picks the oldest ids.
                            // At 201 entries, 101 are dropped and 100 remain.
                            if (seen.size > 200) seen.removeAll(seen.take(seen.size - 100).toSet())
                            AppEvents.todoArrived(AppEvents.TodoHit(fresh.refId ?: 0, fresh.title, fresh.content))
                        }
                    }
                } catch (_: Exception) {}
                delay(30_000)
            }
        }
    }

    private val ordersApi: OrdersApi = ServiceLocator.ordersApi

    data class UiState(
        val orders: List<OrderItem> = emptyList(),
        val loading: Boolean = true,
        val refreshing: Boolean = false,
        val loadError: String = ""
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Init blocks and initializers run in source order, so this block must stay below _state.
     */
    init {
        // 秒显上次成功的订单(排序结果,不必再排)
        LastGood.get<List<OrderItem>>(SNAPSHOT_KEY)?.let { snap ->
            _state.update { it.copy(orders = snap, loading = false) }
        }
        /**
         * The delay comes first, so this loop's first refresh happens 30 seconds after creation.
         */
        viewModelScope.launch { while (true) { delay(30_000); refresh() } }
        // 收到订单变更事件(非0)时刷新
        viewModelScope.launch {
            AppEvents.ordersChanged.collect { id -> if (id > 0) refresh() }
        }
    }

    fun refresh() {
        // Calls made while a refresh is in flight are dropped, not queued.
        if (_state.value.refreshing) return
        // loading is raised only when no orders are shown, so a cached list stays visible while it
        // refreshes.
        _state.update { it.copy(loading = it.orders.isEmpty(), refreshing = true, loadError = "") }
        viewModelScope.launch {
            try {
                val items = ordersApi.list(sort = "desc").list
                    .sortedWith(compareBy<OrderItem> { dOrderSortRank(it.status) }.thenByDescending { it.createdAt }) // 按状态排序,同状态按创建时间倒序
                LastGood.put(SNAPSHOT_KEY, items)
                _state.update { it.copy(orders = items, loading = false) }
            } catch (e: CancellationException) { throw e    // 协程被取消不能吞掉
            } catch (e: Exception) { _state.update { it.copy(loadError = e.message ?: "网络不可用，请重试") } }
            finally {
                // Runs on success and failure alike, so the refreshing guard is always cleared.
                _state.update { it.copy(loading = false, refreshing = false) }
            }
        }
    }

    private companion object { const val SNAPSHOT_KEY = "d_home_orders" }
}
