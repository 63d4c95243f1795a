package com.pritarel.app.ui.customer

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.pritarel.app.data.model.OrderDeliveries
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.nav.AppNavigator
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

// ---------- 状态卡片 ----------

@Composable
private fun ColumnScope.DOrderDetailContent(
    vm: DOrderDetailViewModel,
    orderId: Long,
    state: State<DOrderDetailUiState>,
    scrollToStage: (String) -> Unit,

    stageRequesters: Map<String, BringIntoViewRequester>,

    nav: AppNavigator,
    ctx: Context,
    verifyDialogOpen: MutableState<Boolean>,
    revisionDetailOpen: MutableState<Boolean>,
    revisionText: MutableState<String>,
    revisionPhotos: MutableState<List<String>>,
    reviewDialogOpen: MutableState<Boolean>,
    reviewPostDialogOpen: MutableState<Boolean>,
) {
    val o = orderDetailState(state).order

    // 加载中（首挂）
    if (orderDetailState(state).loading && o == null) {
        EmptyHint("加载中...")
        return
    }

    // Loading finished without an order, so show the server error, or a fixed fallback when the
    // error is blank, plus a full reload.
    if (o == null) {
        EmptyHint(orderDetailState(state).loadError.ifBlank { "订单加载失败" })
        PrimaryButton(
            "重新加载订单",
            Modifier.padding(rpx(24)),
            onClick = { reloadOrder(vm, orderId) },
        )
        return
    }

    // 黑底标题区
    Column(
        verticalArrangement = Arrangement.spacedBy(rpx(14)),
        modifier = Modifier
            .fillMaxWidth()
            .background(Pal.ink)
            .padding(horizontal = rpx(28), vertical = rpx(32)),
    ) {
        Text(
            dCustomerOrderStatusText(o),
            color = Pal.paper,
            fontSize = rpxText(34),
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            dOrderDynamicText(o),
            color = Pal.paper85,
            fontSize = rpxText(26),
            lineHeight = rpxText(40f),
        )
        Text("订单号：${o.orderNo}", color = Pal.paper65, fontSize = rpxText(22))
    }

    // 刷新状态
    DRefreshStatus(
        refreshing = orderDetailState(state).refreshing,
        error = orderDetailState(state).loadError,
        hasContent = true,
        onRetry = { refreshOrder(vm, orderId) },
    )

    // 进度卡
    if (orderDetailState(state).progress.isNotEmpty()) {
        CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(20))) {
            progressCardContent(scrollToStage, state)
        }
    }

    // 时间轴
    if (orderDetailState(state).timeline.isNotEmpty()) {
        CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(20))) {
            timelineCardContent(state, scrollToStage, vm)
        }
    }

    // The requester sits before padding, so scrolling to the "下单" stage brings the padded card
    // into view. The stage name is the lookup key in stageRequesters.
    CardBox(
        Modifier
            .bringIntoViewRequester(stageRequester(stageRequesters, "下单"))
            .padding(horizontal = rpx(24), vertical = rpx(20)),
    ) {
        orderCardContent(o, state, vm)
    }

    CardBox(
        Modifier
            .bringIntoViewRequester(stageRequester(stageRequesters, "拍摄信息"))
            .padding(horizontal = rpx(24), vertical = rpx(8)),
    ) {
        photoInfoCardContent(vm, o, state, nav)
    }

    if (orderDetailState(state).services.isNotEmpty()) {
        CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(8))) {
            servicesCardContent(vm, state, ctx)
        }
    }

    CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(8))) {
        bookingCardContent(vm, orderId, state)
    }

    // The photographer card and its "摄影师" scroll target exist only once a photographer is
    // assigned.
    orderDetailState(state).photographer?.let { p ->
        CardBox(
            Modifier
                .bringIntoViewRequester(stageRequester(stageRequesters, "摄影师"))
                .padding(horizontal = rpx(24), vertical = rpx(8)),
        ) {
            photographerCardContent(vm, state, p, ctx)
        }
    }

    // A rejected verification reuses the same card with the rejected flag instead of a separate
    // card.
    if (o.status == "pending_verify") {
        val rejected = o.verifyStatus == "rejected"
        CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(8))) {
            verifyCardContent(rejected, o, nav, orderId, state, verifyDialogOpen)
        }
    }

    // ACTION_STATUSES leaves out "pending_verify" and "completed", so no action card shows in
    // those states.
    if (o.status in ACTION_STATUSES) {
        CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(12))) {
            actionCardContent(o, vm, nav, orderId, state)
        }
    }

    // 妆造
    val makeupArtistName = o.makeupArtistName
    // A null makeupArtistId counts as 0, so the makeup card needs a positive id and a non-blank
    // name.
    val hasMakeup = (o.makeupArtistId ?: 0L) > 0L && !makeupArtistName.isNullOrBlank()
    if (hasMakeup) {
        CardBox(
            Modifier
                .bringIntoViewRequester(stageRequester(stageRequesters, "妆造"))
                .padding(horizontal = rpx(24), vertical = rpx(8)),
        ) {
            makeupCardContent(vm, makeupArtistName, o, state)
        }
    }

    // The makeup progress card uses this to tell whether the customer has already confirmed the
    // makeup step.
    val confirmedMakeup = orderDetailState(state).confirmations.any { it.step == "confirm_makeup" }
    // The makeup progress card checks only the id and a non-empty makeupStartedAt. It can appear
    // even when the name is blank and the makeup card above is hidden.
    if ((o.makeupArtistId ?: 0L) > 0L && o.makeupStartedAt.isNotEmpty()) {
        CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(8))) {
            makeupProgressCardContent(confirmedMakeup, vm, state)
        }
    }

    // 精修
    val dv = orderDetailState(state).deliveries ?: OrderDeliveries()
    // 精修网盘链接为空时退回选片链接
    val cloudUrl = o.retouchCloudUrl.ifBlank { o.selectCloudUrl }
    // DELIVERY_STAGES includes "completed", so the retouch area stays visible after the order
    // closes.
    val isRetouchStage = o.status in DELIVERY_STAGES
    val hasRetouchAreaData = !dv.isEmpty() || cloudUrl.isNotBlank()
    // The retouch card shows in any delivery stage even with no data yet. Outside those stages it
    // still shows if deliveries or a cloud link exist.
    if (isRetouchStage || hasRetouchAreaData) {
        CardBox(
            Modifier
                .bringIntoViewRequester(stageRequester(stageRequesters, "精修"))
                .padding(horizontal = rpx(24), vertical = rpx(12)),
        ) {
            retouchCardContent(
                vm,
                dv,
                cloudUrl,
                ctx,
                o,
                state,
                revisionDetailOpen,
                revisionText,
                revisionPhotos,
                nav,
            )
        }
    }

    if (orderDetailState(state).confirmations.isNotEmpty()) {
        CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(8))) {
            confirmationsCardContent(vm, state)
        }
    }

    // Reviews show only for completed orders that have at least one visible review.
    if (o.status == "completed" && orderDetailState(state).visibleReviews.isNotEmpty()) {
        CardBox(
            Modifier
                .bringIntoViewRequester(stageRequester(stageRequesters, "评价"))
                .padding(horizontal = rpx(24), vertical = rpx(8)),
        ) {
            reviewsCardContent(vm, state, reviewDialogOpen, reviewPostDialogOpen)
        }
    }

    Spacer(Modifier.height(rpx(40)))
}

// ---------- 常量 ----------

private val ACTION_STATUSES: Set<String> = setOf(
    "pending_payment",
    "pending_dispatch",
    "pending_shoot",
    "arrived",
    "shooting",
    "pending_select",
    "pending_retouch",
    "pending_review",
)

// 精修卡状态白名单
private val DELIVERY_STAGES: Set<String> = setOf(
    "pending_select",
    "pending_retouch",
    "pending_review",
    "completed",
)
