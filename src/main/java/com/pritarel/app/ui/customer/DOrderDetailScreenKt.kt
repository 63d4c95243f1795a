package com.pritarel.app.ui.customer

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.pritarel.app.data.model.DeliveryPhoto
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.nav.AppNavigator
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readLabel(state: MutableState<String?>): String? = state.value

private fun readPhotos(state: MutableState<List<DeliveryPhoto>>): List<DeliveryPhoto> =
    state.value

private fun readText(state: MutableState<String>): String = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun readSelection(state: MutableState<String>): String = state.value

private fun readIndex(state: MutableState<Int>): Int = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun resetFields(
    nickname: MutableState<String?>,
    note: MutableState<String>,
) {
    // The nickname resets to null rather than "", while the note resets to "".
    setNullableText(nickname, null)
    setText(note, "")
}

private fun clearPhotos(photos: MutableState<List<DeliveryPhoto>>) {
    setPhotos(photos, emptyList())
}

/** Stable identity per anchor so the strip can scroll each stage node into view. */
private fun stageRequester(
    map: MutableMap<String, BringIntoViewRequester>,
    key: String,
): BringIntoViewRequester = map.getOrPut(key) { BringIntoViewRequester() }

/** Handles a tap on a stage node: opens the matching card or confirm sheet, then scrolls its anchor into view. */
@Suppress("unused")
private fun onStageTap(
    model: DOrderDetailViewModel,
    nav: AppNavigator,
    orderId: Long,
    scope: CoroutineScope,
    uiState: State<DOrderDetailViewModel.UiState>,
    stageRequesters: MutableMap<String, BringIntoViewRequester>,
    label: String,
) {
    // order may be null here. Every check below treats a null order as not assigned and not
    // started.
    val order = uiStateOf(uiState).order
    when (label) {
        "妆造" -> {
            // 已指派妆造师、妆造已开始且尚未确认妆造时，弹出确认。
            val makeupAssigned = (order?.makeupArtistId ?: 0L) > 0L
            // All three must hold: a makeup artist id above 0, a non-empty makeupStartedAt, and no
            // existing "confirm_makeup" confirmation. With a null order the first two are false,
            // so no sheet opens.
            if (
                makeupAssigned &&
                order?.makeupStartedAt.isNullOrEmpty() == false &&
                uiStateOf(uiState).confirmations.none { it.step == "confirm_makeup" }
            ) {
                model.openConfirm("confirm_makeup")
            }
            // The makeup card expands whether or not the confirm sheet opened.
            model.expandCard("makeup")
        }
        "拍摄" -> {
            // This branch and "摄影师" do the same thing. Both depend on whether a photographer is
            // already set.
            val photographerAssigned = uiStateOf(uiState).photographer != null
            model.expandCard(if (photographerAssigned) "photographer" else "shoot")
        }
        "摄影师" -> {
            val photographerAssigned = uiStateOf(uiState).photographer != null
            model.expandCard(if (photographerAssigned) "photographer" else "shoot")
        }
        "精修" -> {
            // 待精修时弹出精修确认。
            val retouchStarted = order?.status == "pending_retouch"
            // The retouch confirm opens only while the status is exactly "pending_retouch". The
            // delivery card expands either way.
            if (retouchStarted) {
                model.openConfirm("confirm_retouch")
            }
            model.expandCard("delivery")
        }
        "选片" -> model.expandCard("delivery")
        "评价" -> nav.push(Route.DReview(orderId))
        else -> Unit
    }
    // 滚动目标：拍摄/摄影师→摄影师或拍摄信息卡，选片→精修卡，其余为同名卡。
    val anchor = when (label) {
        "拍摄", "摄影师" -> if (uiStateOf(uiState).photographer != null) "摄影师" else "拍摄信息"
        "选片" -> "精修"
        else -> label
    }
    // bringIntoView suspends, so it runs in the scope. getOrPut hands back the same requester each
    // time for a given anchor, so the node that registered it is the one scrolled to.
    scope.launch { stageRequester(stageRequesters, anchor).bringIntoView() }
}

@Suppress("unused")
private fun onWithdrawConfirm(
    model: DOrderDetailViewModel,
    orderId: Long,
    showWithdrawConfirm: MutableState<Boolean>,
    nav: AppNavigator,
) {
    // The dialog flag is cleared before the request starts. The screen pops only from the callback
    // handed to withdrawSelfTicket, not right away.
    writeFlag(showWithdrawConfirm, false)
    model.withdrawSelfTicket(orderId) { nav.pop() }
}

@Suppress("unused")
private fun onDismissFlag(state: MutableState<Boolean>) {
    writeFlag(state, false)
}

@Suppress("unused")
private fun onDownloadPhoto(
    uiState: State<DOrderDetailViewModel.UiState>,
    model: DOrderDetailViewModel,
    context: Context,
    p: DeliveryPhoto,
) {
    // Without a loaded order the tap does nothing.
    val order = uiStateOf(uiState).order ?: return
    model.downloadDeliveryPhoto(context, order, p)
}

@Suppress("unused")
private fun onCloseConfirm(model: DOrderDetailViewModel) {
    model.closeConfirm()
}

@Suppress("unused")
private fun onSubmitConfirm(
    model: DOrderDetailViewModel,
    orderId: Long,
    slotId: String?,
    name: String,
    uri: String,
) {
    model.submitConfirm(orderId, slotId, name, uri)
}

@Suppress("unused")
private fun onCancelConfirm(model: DOrderDetailViewModel) {
    model.closeConfirm()
}

@Suppress("unused")
@Composable
private fun ColumnScope.NoticeSection(
    model: DOrderDetailViewModel,
    uiState: State<DOrderDetailViewModel.UiState>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(rpx(36)),
        verticalArrangement = Arrangement.spacedBy(rpx(24)),
    ) {
        // Three messages are possible: the loading text, the error text, or a generic retry prompt
        // when the error text is blank.
        Text(
            if (uiStateOf(uiState).noticesLoading) "正在加载确认书条款..."
            else uiStateOf(uiState).noticesError.ifBlank { "当前条款不可用，请重新加载" },
            color = if (uiStateOf(uiState).noticesLoading) Pal.ink65 else Pal.frozenRed,
            fontSize = rpxText(28),
        )
        PrimaryButton(
            text = if (uiStateOf(uiState).noticesLoading) "加载中..." else "重新加载条款",
            enabled = !uiStateOf(uiState).noticesLoading,
            onClick = { model.ensureNotices(force = true) },
        )
    }
}

@Suppress("unused")
private fun onDismissConfirmError(model: DOrderDetailViewModel) {
    model.dismissConfirmError()
}

@Suppress("unused")
private fun onConfirmErrorOk(model: DOrderDetailViewModel) {
    model.dismissConfirmError()
}

// 服务结束评价弹窗(可稍后)。
@Suppress("unused")
private fun onReviewNow(
    model: DOrderDetailViewModel,
    nav: AppNavigator,
    orderId: Long,
) {
    // The prompt is dismissed before navigating, so the review screen opens with the prompt
    // closed.
    model.dismissReviewPrompt()
    nav.push(Route.DReview(orderId))
}

@Suppress("unused")
private fun onDismissReview(model: DOrderDetailViewModel) {
    model.dismissReviewPrompt()
}

// 申请改约地点。
@Suppress("unused")
private fun onPickLocApply(model: DOrderDetailViewModel, index: Int) {
    model.pickLocApply(index)
}

@Suppress("unused")
private fun onLocApplyReason(model: DOrderDetailViewModel, it: String) {
    model.setLocApplyReason(it)
}

@Suppress("unused")
private fun onCloseLocApply(model: DOrderDetailViewModel) {
    model.closeLocApply()
}

@Suppress("unused")
private fun onSubmitLocApply(model: DOrderDetailViewModel, orderId: Long) {
    model.submitLocApply(orderId)
}

@Suppress("unused")
private fun onShootApptMode(model: DOrderDetailViewModel, it: String) {
    model.setShootApptMode(it)
}

@Suppress("unused")
private fun onShootApptDate(model: DOrderDetailViewModel, it: String) {
    model.setShootApptDate(it)
}

@Suppress("unused")
private fun onShootApptClock(model: DOrderDetailViewModel, it: String) {
    model.setShootApptClock(it)
}

@Suppress("unused")
private fun onCloseShootAppt(model: DOrderDetailViewModel) {
    model.closeShootAppt()
}

@Suppress("unused")
private fun onSubmitShootAppt(model: DOrderDetailViewModel, orderId: Long) {
    model.submitShootAppt(orderId)
}

@Suppress("unused")
private fun onBackFromShootAppt(nav: AppNavigator) {
    nav.pop()
}
