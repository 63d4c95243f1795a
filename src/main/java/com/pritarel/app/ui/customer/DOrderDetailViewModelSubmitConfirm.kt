/*
 * Sends the signed confirmation for one order step, then updates the view state and reloads the
 * order on success or records an error message on failure.
 */
package com.pritarel.app.ui.customer

import com.pritarel.app.core.AppEvents
import com.pritarel.app.data.remote.SignPayload
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/**
 * 按步骤调用对应的确认接口，三个端点共用同一请求体；成功后刷新订单，无论结果如何最后都结束提交状态。
 */
internal suspend fun DOrderDetailViewModel.submitConfirm(
    signerName: String,
    signatureDataUri: String,
    step: String,
    orderId: Long
) {
    // Clearing confirmError here hides an earlier failure as soon as a retry starts.
    _state.update { it.copy(submittingConfirm = true, confirmError = "") }
    try {
        val payload = SignPayload(true, true, signerName, signatureDataUri)
        // Any step other than the two named ones, including an empty string, goes to
        // confirmRetouch.
        when (step) {
            "confirm_complete" -> customerApi.confirmComplete(orderId, payload)
            "confirm_makeup" -> customerApi.confirmMakeup(orderId, payload)
            else -> customerApi.confirmRetouch(orderId, payload)
        }
        AppEvents.toast(toastOf(step))
        _state.update { it.copy(confirmStep = "", reviewPromptAfter = stepToReviewType(step)) }
        load(orderId)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        _state.update { it.copy(confirmError = e.message ?: "确认提交失败，请检查网络后重试") }
    } finally {
        _state.update { it.copy(submittingConfirm = false) }
    }
}
