/*
 * Keeps the after-sales screen state in one StateFlow and changes it only through copy updates.
 * load fetches orders and refund records at the same time. It keeps only orders that have a
 * refundable status and no refund yet, then stores both lists. openApply, setReason and closeApply
 * drive the apply dialog. submitApply sends the trimmed reason, then reloads either at once or, if
 * a load is running, once that load finishes.
 */
package com.pritarel.app.ui.customer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.DRefundItem
import com.pritarel.app.data.model.OrderItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 售后 ViewModel：加载可申请退款的订单与退款记录，并提交退款申请。
 *
 *   1. 加载失败时只写入 `loadError`，已有列表保持不变
 *   2. 提交进行中再次提交会被忽略
 *   3. 提交成功后关闭申请并重新 [load]
 */
class DAfterSalesViewModel : ViewModel() {
    /**
     * loading is set only while nothing has been shown yet, refreshing marks any load in flight,
     * and a non-null applyingOrder means the dialog is open.
     */
    data class UiState(
        val loading: Boolean = true,
        val refreshing: Boolean = false,
        val loadError: String = "",
        val eligibleOrders: List<OrderItem> = emptyList(),
        val refunds: List<DRefundItem> = emptyList(),
        val applyingOrder: OrderItem? = null,
        val reason: String = "",
        val submitting: Boolean = false,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** Set when a refund is applied for while a load is running: that load runs once more. */
    private var reloadPending = false

    fun load() {
        /**
         * A load already in flight makes this call return; the reload after a successful submit
         * waits for it through [reloadPending].
         */
        if (_state.value.refreshing) return
        _state.update {
            // loading turns true only when both lists are empty, as on the first load; a later
            // refresh keeps showing the old lists and sets only refreshing.
            it.copy(
                refreshing = true,
                loading = it.eligibleOrders.isEmpty() && it.refunds.isEmpty(),
                loadError = "",
            )
        }
        // 订单与退款记录并发请求
        viewModelScope.launch {
            try {
                // coroutineScope cancels the other request when one fails and rethrows the error
                // into the catch below, so one list is never stored without the other.
                val (orders, refunds) = coroutineScope {
                    val orderDef = async { ServiceLocator.ordersApi.list(sort = "desc") }
                    val refundDef = async { ServiceLocator.customerApi.refunds() }
                    orderDef.await().list to refundDef.await().list
                }
                val appliedIds = refunds.map { it.orderId }.toSet()
                // Example: orders 1, 2 and 3 have statuses pending_dispatch, pending_shoot and
                // another status, and order 2 already has a refund, so only order 1 is eligible.
                val eligible = orders.filter { it.status in REFUNDABLE && it.id !in appliedIds }
                _state.update {
                    it.copy(
                        loading = false,
                        eligibleOrders = eligible,
                        refunds = refunds,
                    )
                }
            } catch (e: CancellationException) {
                // Rethrowing keeps a cancelled viewModelScope from being shown as a loadError.
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(loadError = e.message ?: "售后记录加载失败，请重试") }
            } finally {
                // The flags are cleared before the pending reload runs, because load returns early
                // while refreshing is still true.
                _state.update { it.copy(loading = false, refreshing = false) }
                if (reloadPending) { reloadPending = false; load() }
            }
        }
    }

    fun openApply(order: OrderItem) {
        _state.update { it.copy(applyingOrder = order, reason = "") }
    }

    fun closeApply() = _state.update { it.copy(applyingOrder = null, reason = "") }

    fun setReason(v: String) = _state.update { it.copy(reason = v) }

    fun submitApply() {
        // 未选订单、原因为空或提交进行中时不提交
        val cur = _state.value
        val order = cur.applyingOrder ?: return
        val reason = cur.reason.trim()
        if (reason.isEmpty()) {
            AppEvents.toast("请填写退款原因")
            return
        }
        if (cur.submitting) return
        _state.update { it.copy(submitting = true) }
        viewModelScope.launch {
            try {
                ServiceLocator.customerApi.applyRefund(order.id, reason)
                AppEvents.toast("退款申请已提交")
                _state.update { it.copy(applyingOrder = null, reason = "") }
                // A load call made while refreshing would be ignored, so the reload is deferred to
                // that load's finally block.
                if (_state.value.refreshing) reloadPending = true else load()
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                AppEvents.toast(e.message ?: "退款申请失败，请重试")
            } finally {
                // Cleared after both success and failure, so the user can submit again.
                _state.update { it.copy(submitting = false) }
            }
        }
    }

    companion object {
        /**
         * Order statuses that allow a refund, matched by exact string in load.
         */
        val REFUNDABLE = setOf("pending_dispatch", "pending_shoot")
    }
}
