package com.pritarel.app.ui.customer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.components.OutlineButton
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.nav.AppNavigator
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

// Next-step section of an order's detail card; its hint text and buttons depend on the order status.
@Composable
fun ColumnScope.NextStepSection(
    item: OrderItem,
    model: DOrderDetailViewModel,
    navigator: AppNavigator,
    l: Long,
    state: State<DOrderDetailViewModel.UiState>,
) {
    InnerTitle(text = "下一步")
    // The hint text depends on item.status alone, except in "pending_select", where the UI state's
    // onlineSelect picks the online or in-person wording.
    val s = when (item.status) {
        "pending_select" ->
            if (uiStateOf(state).onlineSelect) {
                "拍摄已完成，请通过线上方式选片；选片完成后由摄影店修图师确认"
            } else {
                "拍摄已完成，请前往选片地点挑选照片；选片完成后由摄影店修图师确认"
            }
        "arrived" -> "已确认到达，请与摄影师确认拍摄安排"
        "pending_dispatch" -> "等待门店安排摄影师，可在订单客服中联系门店"
        "shooting" -> "拍摄进行中，拍摄完成后请签署《拍摄完成确认书》确认"
        "pending_payment" -> "线下付款待门店确认；如已付款，请联系门店核实，无需重复付款"
        "pending_shoot" -> "请核对拍摄时间与地点，按约定到店；如需变更，请联系门店"
        "pending_retouch" -> "精修已完成，请查看精修效果并签署确认"
        "pending_review" -> "拍摄已完成，期待您的评价～"
        else -> ""
    }
    // Statuses not listed above map to "", so no hint line is drawn for them.
    if (s.isNotBlank()) {
        Text(
            text = s,
            modifier = Modifier.padding(bottom = rpx(8)),
            color = Pal.ink55,
            fontSize = rpxText(24),
            lineHeight = rpxText(38f),
        )
    }
    // One snapshot of the UI state drives the location row and the buttons below. The hint text
    // above reads onlineSelect through its own uiStateOf call.
    val ui = uiStateOf(state)
    if (item.status == "pending_select") {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Pal.ink02, RoundedCornerShape(rpx(16)))
                .padding(horizontal = rpx(24), vertical = rpx(20)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            content = {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    content = {
                        Text(
                            "选片地点",
                            color = Pal.ink,
                            fontSize = rpxText(26),
                            fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(Modifier.height(rpx(6)))
                        val loc = ui.selectLocationText.ifBlank { "未配置，请联系摄影店" }
                        val tappable = ui.canNavigateSelect
                        Text(
                            text = loc,
                            modifier = if (tappable) Modifier.clickable { openSelectLocation(item) } else Modifier,
                            color = if (tappable) Pal.teal else Pal.ink45,
                            fontSize = rpxText(24),
                            textDecoration = if (tappable) TextDecoration.Underline else null,
                        )
                    },
                )
                if (ui.canNavigateSelect) {
                    // The navigate link uses the same canNavigateSelect flag as the underlined,
                    // clickable location text. The two therefore always appear or disappear
                    // together.
                    Spacer(Modifier.width(rpx(12)))
                    ActionLink("导航") { navigateToSelect(item) }
                }
            },
        )
        // This gap exists only when the location row is shown, keeping it apart from whatever
        // follows.
        Spacer(Modifier.height(rpx(16)))
    }
    // Only "shooting", "pending_retouch" and "pending_review" get a primary action. Any other
    // status shows no button here.
    when (item.status) {
        "shooting" ->
            PrimaryButton(
                text = if (ui.submittingConfirm) "提交中..." else "确认拍摄完成",
                enabled = !ui.submittingConfirm,
                onClick = { confirmShooting(model) },
            )
        "pending_retouch" ->
            PrimaryButton(
                text = if (ui.submittingConfirm) "提交中..." else "确认精修效果",
                enabled = !ui.submittingConfirm,
                onClick = { confirmRetouch(model) },
            )
        "pending_review" ->
            PrimaryButton(
                text = "去评价",
                onClick = { openReview(navigator, l) },
            )
    }
    // Only the first pending review target gets a button. It is skipped in "pending_review"
    // because the "去评价" primary button is already shown for that status.
    ui.reviewPending.firstOrNull()?.let { rt ->
        if (item.status != "pending_review") {
            Spacer(Modifier.height(rpx(12)))
            OutlineButton(
                text = "评价${rt.label.ifBlank { "本次服务" }}（${rt.name}）",
                onClick = { openReviewTarget(navigator, l) },
            )
        }
    }
}
