/*
 * Shows the customer's photo-shoot orders as a list of cards under a dark header banner, with
 * pull-to-refresh. The screen reads `DHomeViewModel.state` and asks the view model to refresh when
 * it first appears, after a pull, and from the status row. `DHomeOrderCard` turns each `OrderItem`
 * into a card. The card's taps and buttons only push routes on the shared navigator, chosen by the
 * order's status.
 */
package com.pritarel.app.ui.customer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel

import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.Hairline
import com.pritarel.app.ui.components.OutlineButton
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.components.StatusTag
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily
import com.pritarel.app.util.Format

@Composable
fun DHomeScreen() {
    val vm: DHomeViewModel = viewModel()
    // Collecting the state flow means every emission from the view model recomposes the screen
    // with fresh `refreshing`, `loading`, `loadError` and `orders` values.
    val s by vm.state.collectAsState()
    val nav = ServiceLocator.navigator

    // The `Unit` key runs this once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.refresh() }

    PageScaffold(title = "我的约拍", showBack = false, dark = true, scrollable = false, bottomBar = ComposableSingletonsDHomeScreenKt.tabBarLambda) {
        HeaderBanner()
        // The status row is told whether orders already exist, so it can show an error or progress
        // alongside a list that stays visible. Its retry action calls the same refresh.
        DRefreshStatus(s.refreshing, s.loadError, s.orders.isNotEmpty()) { vm.refresh() }
        DRefreshContainer(
            refreshing = s.refreshing,
            onRefresh = { vm.refresh() },
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                when {
                    // The loading placeholder appears only when nothing is loaded yet. A refresh
                    // over existing orders keeps the list on screen and relies on the refresh
                    // indicator instead.
                    s.loading && s.orders.isEmpty() -> item { LoadingState("正在加载约拍订单...") }
                    // The empty state needs a blank `loadError`. An empty list with an error falls
                    // to the `else` branch, which renders no cards, only the end mark, and the
                    // error is left to the status row above.
                    s.orders.isEmpty() && s.loadError.isBlank() -> item { EmptyState("💞", "还没有约拍记录", "如何拍片，在我~") }
                    else -> {
                        // Keying by `id` keeps each card's identity across refreshes that reorder
                        // or insert orders. LazyColumn rejects duplicate keys, so order ids must
                        // be unique within the list.
                        items(s.orders, key = { it.id }) { o ->
                            DHomeOrderCard(
                                item = o,
                                onOpen = { nav.push(Route.DOrderDetail(o.id)) },
                                onReview = { nav.push(Route.DReview(o.id)) },
                                onEdit = { nav.push(Route.DSelfOrder(editOrderId = o.id)) },
                            )
                        }
                        item { ListEndMark("已经到底啦，去约拍一个吧~") }
                    }
                }
            }
        }
    }
}

@Composable
private fun HeaderBanner() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Pal.ink)
            .padding(horizontal = 36.rpx(), vertical = 56.rpx()),
    ) {
        Text("我的约拍", color = Pal.paper, fontSize = 48.rpxText(), fontWeight = FontWeight.SemiBold,
            fontFamily = serifFamily, letterSpacing = 1.92f.rpxText())
        Spacer(Modifier.height(14.rpx()))
        Text("凭手机号自动关联订单", color = Pal.paper65, fontSize = 24.rpxText())
    }
}

@Composable
fun DHomeOrderCard(item: OrderItem, onOpen: () -> Unit, onReview: () -> Unit, onEdit: () -> Unit) {
    CardBox(modifier = Modifier.padding(horizontal = 24.rpx(), vertical = 24.rpx())) {
        // The click area covers only this inner column. The action row below handles its own
        // buttons, so tapping a button never also triggers `onOpen`.
        Column(modifier = Modifier.fillMaxWidth().clickable { onOpen() }) {
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.rpx())) {
                // The tag gets the raw status for styling and the text from
                // `dCustomerOrderStatusText`, which may depend on more of the item than the
                // status.
                StatusTag(item.status, dCustomerOrderStatusText(item))
                Text(item.storeBName, color = Pal.ink, fontSize = 30.rpxText(), fontWeight = FontWeight.SemiBold,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Row(modifier = Modifier.fillMaxWidth().padding(top = 20.rpx()), verticalAlignment = Alignment.CenterVertically) {
                RemoteImage(item.packageCover, 120.rpx())
                Spacer(Modifier.width(20.rpx()))
                // Weight 1 lets the name and time column take the space left after the image and
                // price, so a long package name ellipsizes instead of pushing the price off the
                // card.
                Column(modifier = Modifier.weight(1f)) {
                    Text(item.packageName, color = Pal.ink, fontSize = 28.rpxText(), fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(10.rpx()))
                    Text(Format.shootTimeText(item.shootTime), color = Pal.ink45, fontSize = 24.rpxText())
                }
                Spacer(Modifier.width(12.rpx()))
                Text(Format.formatMoney(item.amount), color = Pal.ink, fontSize = 32.rpxText(), fontWeight = FontWeight.SemiBold)
            }
            Text(
                text = "● " + dOrderDynamicText(item),
                color = Pal.teal,
                fontSize = 24.rpxText(),
                modifier = Modifier.padding(top = 14.rpx()),
            )
        }
        // The action row appears only for these five statuses. The `when` below has one branch for
        // each, so every shown row holds exactly one button and any other status shows neither the
        // divider nor the row.
        if (item.status in listOf("pending_verify", "pending_shoot", "pending_select", "pending_retouch", "pending_review")) {
            Hairline(modifier = Modifier.padding(top = 20.rpx()))
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 20.rpx()),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only `pending_verify` branches further. A `rejected` `verifyStatus` switches
                // both the label and the target, going to the self-order route through `onEdit`,
                // while any other verify status opens the order detail.
                when (item.status) {
                    "pending_select" -> PrimaryButton("去选片", modifier = Modifier.width(200.rpx()), onClick = onOpen)
                    "pending_verify" -> OutlineButton(
                        if (item.verifyStatus == "rejected") "修改并重提" else "查看核验进度",
                        modifier = Modifier.width(260.rpx()),
                        onClick = { if (item.verifyStatus == "rejected") onEdit() else onOpen() },
                    )
                    "pending_shoot" -> OutlineButton("查看导航", modifier = Modifier.width(200.rpx()), onClick = onOpen)
                    "pending_retouch" -> PrimaryButton("确认精修", modifier = Modifier.width(200.rpx()), onClick = onOpen)
                    "pending_review" -> PrimaryButton("去评价", modifier = Modifier.width(200.rpx()), onClick = onReview)
                }
            }
        }
    }
}

// 列表状态项：与 ComposableSingletonsDHomeScreenKt 的加载 / 空 / 结尾项同形，文案取调用方的
@Composable
private fun LoadingState(text: String) = EmptyHint(text)

@Composable
private fun EmptyState(icon: String, title: String, desc: String) = EmptyHint("$icon\n$title\n$desc")

@Composable
private fun LazyItemScope.ListEndMark(text: String) = Column {
    EmptyHint(text)
    ComposableSingletonsDHomeScreenKt.spacerLambda(this@ListEndMark)
}
