package com.pritarel.app.ui.customer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.remote.CustomerApi
import com.pritarel.app.util.Format
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DOrderDetailViewModel : ViewModel() {

    private val customerApi: CustomerApi = ServiceLocator.customerApi
    private val autoPromptedSteps: MutableSet<String> = LinkedHashSet()
    /**
     * Empty means no step is waiting to be prompted.
     */
    private var pendingAutoConfirmStep = ""

    fun closeShootAppt() {
        // While a submit is in flight, the dialog cannot be closed.
        if (_state.value.submittingShootAppt) return
        _state.update { it.copy(openShootAppt = false) }
        // Prompt the pending confirm step once, if no confirm dialog is open.
        val pending = pendingAutoConfirmStep
        if (pending.isNotEmpty() &&
            pending !in autoPromptedSteps &&
            _state.value.confirmStep.isBlank()
        ) {
            // Recorded before opening, so each step is auto-prompted at most once.
            autoPromptedSteps += pending
            openConfirm(pending)
        }
    }

    fun submitShootAppt(orderId: Long) {
        val s = _state.value
        if (s.submittingShootAppt) return
        val mode = s.shootApptMode
        val text = when (mode) {
            "specific" -> {
                val date = s.shootApptDate
                val clock = s.shootApptClock
                if (date.isBlank() || clock.isBlank()) {
                    AppEvents.toast("请选择拍摄日期与时间")
                    return
                }
                val t = "$date $clock"
                val lowerLimit = Format.addHoursText(1)
                val upperLimit = Format.addHoursText(24)
                // The window is checked by comparing strings, which orders correctly only when t
                // and both limits share one fixed-width, zero-padded layout.
                if (t < lowerLimit || t > upperLimit) {
                    AppEvents.toast("拍摄时间需在 $lowerLimit 至 $upperLimit 之间")
                    return
                }
                t
            }
            else -> ""
        }
        // Set before launching so a second tap returns early at the guard above.
        _state.update { it.copy(submittingShootAppt = true) }
        viewModelScope.launch {
            try {
                customerApi.appointShootTime(orderId, mode, text)
                AppEvents.toast(if (mode == "negotiate") "已提交，与摄影师商议" else "拍摄时间已预约")
                _state.update { it.copy(openShootAppt = false) }
                load(orderId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            } finally {
                // Runs on success, failure and cancellation, so the submit button never stays
                // locked.
                _state.update { it.copy(submittingShootAppt = false) }
            }
        }
    }

    fun openConfirm(step: String) {
        if (_state.value.submittingConfirm) return
        _state.update { it.copy(confirmStep = step, confirmError = "") }
        ensureNotices()
    }

    fun closeConfirm() {
        if (_state.value.submittingConfirm) return
        // A step the user closes counts as prompted, so closeShootAppt will not reopen it.
        _state.value.confirmStep.takeIf { it.isNotBlank() }?.let { autoPromptedSteps += it }
        _state.update { it.copy(confirmStep = "", confirmError = "") }
    }

    fun dismissConfirmError() {
        _state.update { it.copy(confirmError = "") }
    }

    fun submitConfirm(orderId: Long, step: String, signerName: String, signatureDataUri: String) {
        val s = _state.value
        if (s.submittingConfirm) return
        val sig = s.notices[step]
        val sigStep = step in setOf("confirm_makeup", "confirm_complete", "confirm_retouch")
        // Signing needs one of the three signature steps, the same step open in the dialog, and
        // its notice already loaded. Otherwise the user is asked to reload.
        if (!sigStep || s.confirmStep != step || sig == null) {
            _state.update { it.copy(confirmError = "请重新加载当前确认书后签署") }
            return
        }
        _state.update { it.copy(submittingConfirm = true, confirmError = "") }
        viewModelScope.launch {
            when (step) {
                "confirm_makeup" -> customerApi.signMakeupConfirm(orderId, signerName, signatureDataUri)
                "confirm_complete" -> customerApi.signCompleteConfirm(orderId, signerName, signatureDataUri)
                "confirm_retouch" -> customerApi.signRetouchConfirm(orderId, signerName, signatureDataUri)
            }
            AppEvents.toast(toastOf(step))
            _state.update {
                it.copy(
                    submittingConfirm = false,
                    confirmStep = "",
                    confirmError = "",
                )
            }
            load(orderId)
        }
    }

    private fun toastOf(step: String): String = when (step) {
        "confirm_makeup" -> "已签署《化妆完成确认书》，妆造环节确认完成"
        "confirm_complete" -> "已签署《拍摄完成确认书》，请前往选片"
        "confirm_retouch" -> "已签署确认，欢迎评价本次服务"
        else -> "已提交"
    }

    fun toggleReviewExpand() {
        _state.update { it.copy(reviewExpanded = !it.reviewExpanded) }
    }

    fun toggleTimelineExpand() {
        _state.update { it.copy(timelineExpanded = !it.timelineExpanded) }
    }

}
