package com.pritarel.app.ui.customer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.core.asStringOrEmpty
import com.pritarel.app.core.fieldOrNull
import com.pritarel.app.data.model.OrderItem
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

class DOrderDetailViewModel : ViewModel() {
    private val customerApi = ServiceLocator.customerApi
    val state: StateFlow<UiState> = _state.asStateFlow()

    fun withdrawSelfTicket(orderId: Long, onDone: () -> Unit) {
        val current = _state.value
        if (current.withdrawing || current.order?.id != orderId) return
        // Only tickets still waiting for verification can be withdrawn
        if (current.order?.status != "pending_verify") {
            return
        }
        // The flag is set before launching, so a double tap cannot send two withdraw requests.
        _state.update { it.copy(withdrawing = true) }
        viewModelScope.launch {
            try {
                customerApi.withdrawSelfTicket(orderId)
                _state.update { it.copy(withdrawing = false) }
                AppEvents.toast("已撤回")
                // Called only after the request succeeds.
                onDone()
            } catch (e: Exception) {
                _state.update { it.copy(withdrawing = false) }
            }
        }
    }

    /** Turns the order's verification evidence into (label, url) pairs, skipping incomplete entries. */
    private fun parseVerifyShots(order: OrderItem): List<Pair<String, String>> {
        // Evidence that is null or not an array yields an empty list.
        val arr = order.verifyEvidence as? JsonArray ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val k = o.fieldOrNull("kind").asStringOrEmpty()
            val u = o.fieldOrNull("url").asStringOrEmpty()
            if (k.isEmpty() || u.isEmpty()) return@mapNotNull null
            val label = when (k) {
                "verify_code" -> "带店名的核验码"
                "account" -> "账号网名截图"
                "order_detail" -> "线上订单详情"
                else -> k
            }
            label to u
        }
    }

    // Failures are ignored; the status simply stays as it was
    private fun loadLocationChange(orderId: Long) {
        viewModelScope.launch {
            try {
                val r = customerApi.locationChange(orderId, true)
                val req = r.request
                _state.update { it.copy(
                    locationChangeStatus = req?.status ?: "",
                ) }
            } catch (_: Exception) {}
        }
    }

    fun ensureNotices(force: Boolean = false) {
        val cur = _state.value
        // Load when forced, when nothing is loaded yet, or when the current step has no notice
        val needLoad = cur.noticesLoading.not() && (
            force || cur.notices.isEmpty() ||
            (cur.confirmStep.isNotBlank() && !cur.notices.containsKey(cur.confirmStep))
        )
        if (needLoad.not()) return
        // Setting the loading flag before launching makes a second call return early until this
        // one finishes.
        _state.update { it.copy(noticesLoading = true, noticesError = "") }
        viewModelScope.launch {
            try {
                val r = customerApi.confirmNotices()
                // Keep only complete notices, keyed by step
                val map = r.list
                    .filter { it.step.isNotBlank() &&
                              it.version.isNotBlank() &&
                              it.paragraphs.isNotEmpty() }
                    .associateBy { it.step }
                _state.update {
                    val err = when {
                        map.isEmpty() -> "当前确认书条款暂不可用，请重试"
                        // Checks the step held in state when the result arrives, which may differ
                        // from the step when the request started.
                        it.confirmStep.isNotBlank() && !map.containsKey(it.confirmStep) ->
                            "当前确认书条款暂不可用，请重试"
                        else -> ""
                    }
                    it.copy(notices = map, noticesError = err)
                }
            } catch (ce: CancellationException) {
                // Cancellation is rethrown so the coroutine stops when the scope is cleared;
                // otherwise the generic catch below would report it as a load error.
                throw ce
            } catch (e: Exception) {
                _state.update { it.copy(
                    noticesError = e.message ?: "条款加载失败，请检查网络后重试"
                )}
            } finally {
                // Runs on success, failure and cancellation alike, so a later call is never
                // blocked by a stale loading flag.
                _state.update { it.copy(noticesLoading = false) }
            }
        }
    }

    fun setContactWechat(v: String) = _state.update { it.copy(wechat = v) }

    fun setContactBackupPhone(v: String) = _state.update {
        // Keeps at most 11 characters; pasting "138001380001234" stores "13800138000".
        it.copy(backupPhone = v.take(11))
    }

}
