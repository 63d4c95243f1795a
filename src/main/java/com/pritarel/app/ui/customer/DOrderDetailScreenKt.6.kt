package com.pritarel.app.ui.customer

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.nav.AppNavigator
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format

// This file shows part of the customer order detail screen. It holds the click handlers
// for the location, review and confirmation actions, plus the makeup card and the
// makeup completion card.
// Members used here, declared in other parts:
// private fun DetailRow(label: String, value: String)
// private fun navToJsonLocation(loc: JsonElement, fallbackName: String)
// private fun CollapsibleHeader(title: String, open: Boolean, onToggle: () -> Unit)
// private fun orderDetailUiState(state: State<DOrderDetailViewModel.UiState>): DOrderDetailViewModel.UiState

/** Opens the photo selection location of the order. */
private fun onSelectLocationClick(item: OrderItem) {
    navToJsonLocation(item.selectLocation, "选片地点")
}

/**
 * The step key picks which confirmation the view model opens.
 */
private fun onConfirmCompleteClick(model: DOrderDetailViewModel) {
    model.openConfirm("confirm_complete")
}

private fun onConfirmRetouchClick(model: DOrderDetailViewModel) {
    model.openConfirm("confirm_retouch")
}

private fun onReviewClick(navigator: AppNavigator, orderId: Long) {
    navigator.push(Route.DReview(orderId))
}

@Composable
private fun completionCard(
    readOnly: Boolean,
    model: DOrderDetailViewModel,
    state: State<DOrderDetailViewModel.UiState>,
    cardBox: ColumnScope,
) {
    InnerTitle("化妆完成确认")
    if (readOnly) {
        // The step key must match the one passed to openConfirm below. If no confirmation matches
        // or it has no signedAt, the date suffix is left empty.
        val signed = orderDetailUiState(state).confirmations.find { it.step == "confirm_makeup" }?.signedAt
        val signedHint = signed?.let { "（${Format.formatDateTime(it)}）" } ?: ""
        Text(
            "您已签署《化妆完成确认书》，妆造环节确认完成$signedHint",
            color = Pal.ink45,
            fontSize = rpxText(24),
            lineHeight = rpxText(38f),
        )
    } else {
        Text(
            "化妆师已完成本次妆面，请查看妆面效果后签署《化妆完成确认书》确认",
            color = Pal.ink55,
            fontSize = rpxText(24),
            lineHeight = rpxText(38f),
            modifier = Modifier.padding(bottom = rpx(14)),
        )
        // The button is disabled while a confirmation is submitting, so it cannot open a second
        // confirmation before the first finishes.
        PrimaryButton(
            text = if (orderDetailUiState(state).submittingConfirm) "提交中..." else "确认化妆完成",
            enabled = !orderDetailUiState(state).submittingConfirm,
            onClick = { model.openConfirm("confirm_makeup") },
        )
    }
}

/** Collapsible makeup artist card; when open it shows the artist and the makeup status. */
@Composable
private fun makeupCard(
    model: DOrderDetailViewModel,
    s: String,
    item: com.pritarel.app.data.model.OrderItem,
    state: State<DOrderDetailViewModel.UiState>,
    cardBox: ColumnScope,
) {
    // A card with no entry in openMap counts as open, so it starts expanded until the first
    // toggle. The check below must use the same default or the header and body would disagree.
    val makeupOpen = orderDetailUiState(state).openMap["makeup"] ?: true
    CollapsibleHeader(
        "化妆师",
        makeupOpen,
        onToggle = { model.toggleCard("makeup") },
    )
    if (orderDetailUiState(state).openMap["makeup"] ?: true) {
        DetailRow("化妆师", s)
        // An empty start time hides the status row. An empty done time with a start time shows the
        // in-progress label.
        if (item.makeupStartedAt.isNotEmpty()) {
            DetailRow("妆造状态", if (item.makeupDoneAt.isNotEmpty()) "已完成" else "化妆中")
        }
    }
}
