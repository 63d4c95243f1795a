/*
 * Shows a customer's orders in tabs, driven by the state flow of DMyOrdersViewModel. The screen
 * creates the view model per entry, loads on first composition, reloads on pull-to-refresh or
 * retry, and passes tab clicks to onTab. Each visible order becomes a clickable card that pushes
 * the order detail route. Loading and empty text appear only in the cases the when branch allows.
 */
package com.pritarel.app.ui.customer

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
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.Segmented
import com.pritarel.app.ui.components.SegmentedStyle
import com.pritarel.app.ui.components.StatusTag
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format

/** 我的订单：按标签切换的订单列表。 */
@Composable
fun DMyOrdersScreen(entryUid: Long, tab: String = "ongoing") {
    // The key includes entryUid, so each entry gets its own view model. The tab argument is only
    // read when the factory first builds it, so a new tab for the same entryUid does not reset the
    // selection.
    val model = viewModel<DMyOrdersViewModel>(
        key = "d-my-orders-$entryUid",
        factory = viewModelFactory { initializer { DMyOrdersViewModel(tab) } },
    )
    val state by model.state.collectAsState()
    val nav = ServiceLocator.navigator
    // The Unit key runs load once when the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) { model.load() }

    PageScaffold("我的订单", true, { nav.pop() }, false) {
        Segmented(
            items = model.tabs,
            selected = model.tabs.first { it.first == state.activeTab },
            labelOf = { it.second },
            style = SegmentedStyle.Underline,
        ) { model.onTab(it.first) }

        // The offline payment notice appears only on the unpaid tab.
        if (state.activeTab == "unpaid") {
            Text(
                "线下付款待门店确认；已付款请联系门店核实",
                modifier = Modifier.padding(horizontal = rpx(24), vertical = rpx(12)),
                color = Pal.ink65,
                fontSize = rpxText(24),
            )
        }

        DRefreshStatus(
            refreshing = state.refreshing,
            error = state.loadError,
            hasContent = state.allOrders.isNotEmpty(),
            onRetry = { model.load() },
        )

        val items = state.visibleOrders
        DRefreshContainer(
            refreshing = state.refreshing,
            onRefresh = { model.load() },
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // The loading text shows only while nothing has loaded yet, so a refresh keeps the
                // existing cards visible. If loading fails and the tab is empty, the else branch
                // renders just the trailing spacer.
                when {
                    state.loading && state.allOrders.isEmpty() ->
                        item { Text("加载中…", Modifier.padding(rpx(24)), color = Pal.ink45) }
                    items.isEmpty() && state.loadError.isBlank() ->
                        item { Text("暂无订单", Modifier.padding(rpx(24)), color = Pal.ink45) }
                    else -> {
                        // Keying by id ties each row to its order across reloads. Ids must be
                        // unique, because LazyColumn rejects duplicate keys.
                        items(items, key = { it.id }) { order ->
                            DMyOrderCard(order) { nav.push(Route.DOrderDetail(order.id)) }
                        }
                        item { Spacer(Modifier.height(rpx(24))) }
                    }
                }
            }
        }
    }
}

@Composable
private fun DMyOrderCard(order: OrderItem, onClick: () -> Unit) {
    CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(24)).clickable(onClick = onClick)) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(rpx(12))) {
            StatusTag(order.status, dCustomerOrderStatusText(order))
            Text(
                order.storeBName,
                color = Pal.ink,
                fontSize = rpxText(30),
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        OrderLine("套餐", order.packageName)
        // Makeup orders show makeupTime and fall back to a to-be-agreed note when it is blank. All
        // other service types show the formatted shootTime.
        if (order.serviceType == "makeup") {
            OrderLine(
                "化妆时间",
                if (order.makeupTime.isBlank()) "待与化妆师商议" else Format.shootTimeText(order.makeupTime),
            )
        } else {
            OrderLine("拍摄时间", Format.shootTimeText(order.shootTime))
        }
        // This row copies the OrderLine layout but uses teal text. It has no dash fallback, so it
        // shows dOrderDynamicText exactly as returned.
        Row(Modifier.fillMaxWidth().padding(top = rpx(14)), verticalAlignment = Alignment.Top) {
            Text("动态", Modifier.width(rpx(140)), color = Pal.ink45, fontSize = rpxText(26))
            Text(
                dOrderDynamicText(order),
                modifier = Modifier.weight(1f),
                color = Pal.teal,
                fontSize = rpxText(26),
                fontWeight = FontWeight.Medium,
                lineHeight = rpxText(39f),
            )
        }
        Row(
            Modifier.fillMaxWidth().padding(top = rpx(18)),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The order number and the formatted amount sit at opposite ends of the row.
            Text(order.orderNo, color = Pal.ink45, fontSize = rpxText(24))
            Text(
                Format.formatMoney(order.amount),
                color = Pal.ink,
                fontSize = rpxText(28),
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
private fun OrderLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(top = rpx(14)), verticalAlignment = Alignment.Top) {
        Text(label, Modifier.width(rpx(140)), color = Pal.ink45, fontSize = rpxText(26), lineHeight = rpxText(39f))
        Text(
            value.ifEmpty { "—" },
            modifier = Modifier.weight(1f),
            color = Pal.ink,
            fontSize = rpxText(26),
            lineHeight = rpxText(39f),
        )
    }
}
