package com.pritarel.app.ui.customer

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.nav.AppNavigator
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

// Card content for an order that is waiting for, or has failed, store verification:
// status, reject reason, submitted screenshots, the edit button and the withdraw action.
@Composable
internal fun ColumnScope.DOrderVerifyCardContent(
    rejected: Boolean,
    item: OrderItem,
    navigator: AppNavigator,
    orderId: Long,
    state: State<DOrderDetailViewModel.UiState>,
    askWithdraw: MutableState<Boolean>
) {
    Text(
        if (rejected) "核验未通过" else "待门店核验",
        color = if (rejected) Pal.frozenRed else Pal.ink,
        fontSize = rpxText(30),
        fontWeight = FontWeight.SemiBold
    )
    // A blank reason hides both the reason line and its spacer, even when rejected.
    if (rejected && item.verifyRejectReason.isNotBlank()) {
        Spacer(Modifier.height(rpx(10)))
        Text(
            "原因：${item.verifyRejectReason}",
            color = Pal.ink55,
            fontSize = rpxText(26),
            lineHeight = rpxText(39f)
        )
    }
    Spacer(Modifier.height(rpx(8)))
    Text(
        "已提交给门店的团购截图（顾客端不可见核验码之外的敏感信息）",
        color = Pal.ink45,
        fontSize = rpxText(22)
    )
    // With no screenshots, the whole list and its leading spacer are skipped.
    if (state.value.verifyShots.isNotEmpty()) {
        Spacer(Modifier.height(rpx(16)))
        for ((label, url) in state.value.verifyShots) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = rpx(10)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weighted label column takes the remaining width, pinning each thumbnail to
                // the right edge.
                Column(Modifier.weight(1f)) {
                    Text(label, color = Pal.ink, fontSize = rpxText(26))
                }
                RemoteImage(url, rpx(110))
            }
        }
    }
    Spacer(Modifier.height(rpx(16)))
    // Both branches push the same edit route for this orderId; only the label differs between
    // rejected and pending.
    if (rejected) {
        PrimaryButton("修改并重提") {
            navigator.push(Route.DSelfOrder(editOrderId = orderId))
        }
    } else {
        PrimaryButton("修改提单信息") {
            navigator.push(Route.DSelfOrder(editOrderId = orderId))
        }
    }
    Spacer(Modifier.height(rpx(16)))
    // Tapping only raises askWithdraw, so the withdraw itself runs wherever that flag is observed.
    // The button is disabled while withdrawing, which stops repeat taps mid-request. heightIn
    // keeps a 48dp touch target however small the rpx text is.
    TextButton(
        onClick = { askWithdraw.value = true },
        modifier = Modifier.fillMaxWidth()
            .heightIn(min = 48.dp),
        enabled = !state.value.withdrawing,
        content = {
            Text(
                if (state.value.withdrawing) "撤回中..." else "撤回订单",
                color = Pal.frozenRed,
                fontSize = rpxText(28)
            )
        }
    )
    Spacer(Modifier.height(rpx(8)))
    Text(
        "撤回后订单作废；如需重新购买请再次扫码下单",
        color = Pal.ink45,
        fontSize = rpxText(22),
        modifier = Modifier.fillMaxWidth()
    )
}
