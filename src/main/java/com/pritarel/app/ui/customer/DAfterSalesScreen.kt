/*
 * Renders the customer after-sales screen, which lists orders that can still be refunded and past
 * refund records, and hosts a bottom sheet for filing a refund. All data comes from a
 * DAfterSalesViewModel through its state flow. The screen only forwards user actions back to it:
 * load on entry, refresh and retry; openApply from an order card; setReason while typing; and
 * submitApply or closeApply from the sheet. The sheet is visible exactly while state.applyingOrder
 * is non-null, so opening and closing it is owned by the view model.
 */
package com.pritarel.app.ui.customer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel

import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.DRefundItem
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.BottomSheet
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.Hairline
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.SectionTitle
import com.pritarel.app.ui.components.SheetFooter
import com.pritarel.app.ui.components.StatusTag
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format

@Composable
fun DAfterSalesScreen(entryUid: Long) {
    // The key includes entryUid, so each entry point gets its own view model instance and its own
    // state instead of sharing one under the default key.
    val viewModel: DAfterSalesViewModel = viewModel(key = "d-after-sales-$entryUid")
    val state by viewModel.state.collectAsState()
    val navigator = ServiceLocator.navigator

    // A Unit key runs load once each time this composable enters composition, not on every
    // recomposition. Later reloads come only from pull-to-refresh and the retry callback below.
    LaunchedEffect(Unit) {
        viewModel.load()
    }

    // The sheet is composed independently of the scaffold and appears whenever the view model sets
    // applyingOrder. Both the close control and the left footer button route to closeApply, so
    // dismissal always goes through the view model.
    state.applyingOrder?.let { order ->
        BottomSheet(
            title = "申请退款",
            onClose = { viewModel.closeApply() },
            footer = {
                SheetFooter(
                    leftLabel = "取消",
                    rightLabel = if (state.submitting) "提交中..." else "提交申请",
                    onLeft = { viewModel.closeApply() },
                    onRight = { viewModel.submitApply() },
                    rightEnabled = !state.submitting,
                )
            },
        ) {
            // rightEnabled is tied to submitting, so the submit button cannot fire submitApply a
            // second time while a request is in flight. Its label switches at the same moment.
            Column(Modifier.padding(rpx(32))) {
                Text(
                    "${order.packageName} · ${Format.formatMoney(order.amount)}",
                    color = Pal.ink,
                    fontSize = rpxText(30),
                    fontWeight = FontWeight.SemiBold,
                )
                Text(order.orderNo, color = Pal.ink45, fontSize = rpxText(22), modifier = Modifier.padding(top = rpx(8)))
                Box(
                    contentAlignment = Alignment.TopStart,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = rpx(24)),
                ) {
                    // The Box stacks children at TopStart, so this placeholder sits under the text
                    // field's first line. It is drawn only while the reason is empty and vanishes
                    // on the first typed character.
                    if (state.reason.isEmpty()) {
                        Text(
                            "请填写退款原因（必填）",
                            color = Pal.ink30,
                            fontSize = rpxText(26),
                        )
                    }
                    BasicTextField(
                        value = state.reason,
                        onValueChange = { v -> viewModel.setReason(v.take(200)) },
                        textStyle = TextStyle(
                            color = Pal.ink,
                            fontSize = rpxText(26),
                        ),
                        cursorBrush = SolidColor(Pal.ink),
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(rpx(180))
                            .background(Pal.white, RoundedCornerShape(rpx(16)))
                            .border(rpx(1), Pal.ink14, RoundedCornerShape(rpx(16)))
                            .padding(horizontal = rpx(20), vertical = rpx(20)),
                    )
                }
                Text(
                    "提交后需妆造店与摄影店依次同意，退款完成后订单将取消。",
                    color = Pal.ink45,
                    fontSize = rpxText(22),
                    lineHeight = rpxText(35.2f),
                    modifier = Modifier.padding(top = rpx(14)),
                )
            }
        }
    }

    PageScaffold("售后", true, { navigator.pop() }, false) {
        // hasContent is true as soon as either list has entries, so the status row knows whether
        // stale data is still on screen.
        DRefreshStatus(
            refreshing = state.refreshing,
            error = state.loadError,
            hasContent = state.eligibleOrders.isNotEmpty() || state.refunds.isNotEmpty(),
            onRetry = { viewModel.load() },
        )
        // weight(1f) gives the refresh container all height left below the status row inside the
        // scaffold's column.
        DRefreshContainer(
            refreshing = state.refreshing,
            onRefresh = { viewModel.load() },
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        ) {
            LazyColumn(Modifier.fillMaxSize()) {
                item {
                    CardBox(
                        modifier = Modifier.padding(horizontal = rpx(24), vertical = rpx(24)),
                    ) {
                        SectionTitle("退款须知（第一步）")
                        Text(
                            "1. 申请退款仅需填写退款原因\n" +
                                "2. 须妆造店同意后，方可提交摄影店审核\n" +
                                "3. 全部同意后退款完成，订单自动取消\n" +
                                "4. 任一方拒绝则本次退款关闭，可重新申请",
                            color = Pal.ink65,
                            fontSize = rpxText(24),
                            lineHeight = rpxText(43.2f),
                            modifier = Modifier.padding(top = rpx(16)),
                        )
                    }
                }

                // The loading block appears only on a load with nothing cached; a refresh over
                // existing lists keeps showing them. When eligibleOrders is empty but loadError is
                // set, the final branch runs with count 0. It renders no rows, leaving the error
                // to the status row instead of an empty-state message.
                if (state.loading && state.eligibleOrders.isEmpty() && state.refunds.isEmpty()) {
                    item { LoadingBlock("正在加载售后数据...") }
                } else if (state.eligibleOrders.isEmpty() && state.loadError.isBlank()) {
                    item {
                        EmptyBlock(
                            title = "暂无可申请退款的订单",
                            desc = "已拍照、待选择、已选好图订单可申请退款",
                        )
                    }
                } else {
                    // Keys are prefixed "order-" here and "refund-" below because both lists live
                    // in one LazyColumn, where keys must be unique. Prefixing keeps an order and a
                    // refund with the same id from colliding.
                    items(
                        count = state.eligibleOrders.size,
                        key = { index -> "order-${state.eligibleOrders[index].id}" },
                    ) { index ->
                        val order = state.eligibleOrders[index]
                        EligibleOrderCard(
                            order = order,
                            onDetail = { navigator.push(Route.DOrderDetail(order.id)) },
                            onApply = { viewModel.openApply(order) },
                        )
                    }
                }

                // The header count follows the current refunds list, so it reads 0 while a first
                // load is still running.
                item { SectionTitle("退款记录（${state.refunds.size}）") }

                // The refund empty message waits until loading is false and there is no error.
                // During a first load this falls to the else branch with zero rows, so no false
                // "no records" text flashes.
                if (!state.loading && state.refunds.isEmpty() && state.loadError.isBlank()) {
                    item { EmptyBlock("暂无退款记录") }
                } else {
                    items(
                        count = state.refunds.size,
                        key = { index -> "refund-${state.refunds[index].id}" },
                    ) { index ->
                        RefundCard(item = state.refunds[index])
                    }
                }

                // Trailing space keeps the last card clear of the bottom edge when scrolled to the
                // end.
                item { Spacer(Modifier.height(rpx(80))) }
            }
        }
    }
}

/**
 * Draws one refundable order with its store name, status tag and key details. It exposes two
 * actions: opening the order detail route and starting a refund for this order through the
 * caller's onApply.
 */
@Composable
private fun EligibleOrderCard(
    order: OrderItem,
    onDetail: () -> Unit,
    onApply: () -> Unit,
) {
    CardBox(
        modifier = Modifier.padding(horizontal = rpx(24), vertical = rpx(24)),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f, fill = false) lets a long store name shrink and ellipsize on one line
            // without pushing the status tag off the row, while a short name keeps its natural
            // width.
            Text(
                order.storeBName,
                color = Pal.ink,
                fontSize = rpxText(30),
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            StatusTag(status = order.status, label = dCustomerOrderStatusText(order))
        }
        InfoLine("套餐", order.packageName)
        // Makeup orders show makeupTime, with a placeholder text when it is blank. Every other
        // service type shows shootTime, formatted the same way.
        if (order.serviceType == "makeup") {
            InfoLine("化妆时间", if (order.makeupTime.isBlank()) "待与化妆师商议" else Format.shootTimeText(order.makeupTime))
        } else {
            InfoLine("拍摄时间", Format.shootTimeText(order.shootTime))
        }
        InfoLine("金额", Format.formatMoney(order.amount))
        Spacer(Modifier.height(rpx(18)))
        Hairline()
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = rpx(18)),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "查看订单",
                color = Pal.ink,
                fontSize = rpxText(24),
                modifier = Modifier.clickable(onClick = onDetail),
            )
            // A radius of 999 rpx exceeds half the button height, so the background renders as a
            // pill. clickable comes before padding, so the padded area is part of the tap target.
            Box(
                modifier = Modifier
                    .background(Pal.ink, RoundedCornerShape(rpx(999)))
                    .clickable(onClick = onApply)
                    .padding(horizontal = rpx(28), vertical = rpx(10)),
            ) {
                Text("申请退款", color = Pal.paper, fontSize = rpxText(24))
            }
        }
    }
}

/**
 * Draws one refund record with its store, a status tag, order details and the reason, plus a
 * progress hint for the two in-review statuses.
 */
@Composable
private fun RefundCard(item: DRefundItem) {
    CardBox(
        modifier = Modifier.padding(horizontal = rpx(24), vertical = rpx(24)),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                item.storeBName,
                color = Pal.ink,
                fontSize = rpxText(30),
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            // The raw refund status feeds two helpers: one picks the tag style via
            // refundTagStatus, the other picks the label text.
            StatusTag(refundTagStatus(item.status), Format.refundStatusText(item.status))
        }
        InfoLine("订单号", item.orderNo)
        InfoLine("套餐", item.packageName)
        InfoLine("金额", Format.formatMoney(item.amount))
        // A blank reason is replaced with a fixed placeholder so the line is never left ending in
        // an empty value.
        Text(
            "退款原因：${item.reason.ifBlank { "（未填写）" }}",
            color = Pal.amber,
            fontSize = rpxText(24),
            modifier = Modifier.padding(top = rpx(10)),
        )
        // Only "pending" and "a_approved" get a hint line. Finished or unknown statuses show no
        // hint.
        if (item.status == "pending") {
            Text(
                "退款需妆造店同意后，再由摄影店审核，请耐心等待",
                color = Pal.ink45,
                fontSize = rpxText(22),
                modifier = Modifier.padding(top = rpx(10)),
            )
        } else if (item.status == "a_approved") {
            Text(
                "妆造店已同意，等待摄影店最终审核",
                color = Pal.ink45,
                fontSize = rpxText(22),
                modifier = Modifier.padding(top = rpx(10)),
            )
        }
    }
}

// Maps a refund status onto the order status whose tag style it reuses.
private fun refundTagStatus(status: String): String = when (status) {
    "pending" -> "pending_dispatch"
    "a_approved" -> "pending_shoot"
    "approved" -> "completed"
    else -> "cancelled"
}

/**
 * Label/value row used by both card types. A blank value shows a dash, and weight(1f) lets long
 * values wrap beside the fixed-width label.
 */
@Composable
private fun InfoLine(label: String, value: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = rpx(10)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text("$label：", color = Pal.ink65, fontSize = rpxText(24))
        Text(
            value.ifBlank { "—" },
            color = Pal.ink65,
            fontSize = rpxText(24),
            modifier = Modifier.weight(1f),
        )
    }
}

// 列表状态项：与 ComposableSingletonsDAfterSalesScreenKt 的加载 / 空项同形，文案取调用方的
@Composable
private fun LoadingBlock(text: String) = EmptyHint(text)

/**
 * Joins title and description with a newline so EmptyHint shows them as two lines. For example,
 * ("A", "B") becomes "A\nB".
 */
@Composable
private fun EmptyBlock(title: String, desc: String) = EmptyHint("$title\n$desc")

/**
 * Single-text overload for empty states that need no description, such as the refund list.
 */
@Composable
private fun EmptyBlock(text: String) = EmptyHint(text)
