package com.pritarel.app.ui.customer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.nav.AppNavigator
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx

// Action bar at the foot of the order detail screen: works out which confirmation step
// applies, labels the button and either opens that confirmation or goes to the review page.
@Composable
private fun OrderActionBar(
    state: State<DOrderDetailViewModel.UiState>,
    model: DOrderDetailViewModel,
    navigator: AppNavigator,
    orderId: Long,
) {
    val order = uiState(state).order
    // Makeup confirmation outranks the status-based step; once a "confirm_makeup" record exists,
    // the order's status decides. A null or zero artist id counts as no artist.
    val step = if (order != null) {
        // Makeup has started but the customer has not yet confirmed it
        if ((order.makeupArtistId ?: 0L) > 0L &&
            !order.makeupStartedAt.isBlank() &&
            uiState(state).confirmations.none { it.step == "confirm_makeup" }
        ) {
            "confirm_makeup"
        } else {
            when (order.status) {
                "shooting" -> "confirm_complete"
                "pending_retouch" -> "confirm_retouch"
                else -> ""
            }
        }
    } else {
        ""
    }

    // The bar renders only when a step applies or the order awaits review; a null order shows
    // nothing.
    if (!step.isBlank() || order?.status == "pending_review") {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Pal.paper)
                .padding(horizontal = rpx(24), vertical = rpx(16)),
        ) {
            val label = if (uiState(state).submittingConfirm) {
                "提交中..."
            } else {
                when (step) {
                    "confirm_makeup" -> "确认化妆完成"
                    "confirm_retouch" -> "查看并确认精修效果"
                    "confirm_complete" -> "确认拍摄完成"
                    else -> "评价本次服务"
                }
            }
            // Disabled while a confirm is submitting or data is refreshing, so repeated taps start
            // no second confirm.
            PrimaryButton(
                label,
                Modifier.heightIn(min = 48.dp),
                !uiState(state).submittingConfirm && !uiState(state).refreshing,
                {
                    // An empty step here can only mean "pending_review", so the tap opens the
                    // review page.
                    if (!step.isBlank()) {
                        model.openConfirm(step)
                    } else {
                        navigator.push(Route.DReview(orderId))
                    }
                },
            )
        }
    }
}
