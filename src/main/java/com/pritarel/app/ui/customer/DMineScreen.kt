/*
 * Renders the customer "Mine" page: a dark account header with avatar or placeholder and phone,
 * then two card sections of tappable entries that push routes onto the shared navigator.
 * DMineScreen collects DMineViewModel's state and asks it to refresh once when first composed, so
 * the header redraws whenever that state emits. OrderSection lays out a title over a Row, and
 * OrderEntry, as a RowScope extension, takes equal weight so the cells in a section split the
 * width evenly. An entry with an empty label is drawn blank and cannot be tapped, which lets a
 * section keep four cells.
 */
package com.pritarel.app.ui.customer

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel

import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily
import com.pritarel.shared.R

/**
 * C 端「我的」：顶部账号条 +「订单」「内容」两组入口。
 */
@Composable
fun DMineScreen(onSwitch: () -> Unit) {
    val model = viewModel<DMineViewModel>()
    // Delegating through collectAsState makes the screen recompose on each new state, including
    // the one produced by refresh.
    val state by model.state.collectAsState()
    val nav = ServiceLocator.navigator

    // 进入页面时刷新一次用户信息
    LaunchedEffect(Unit) { model.refresh() }

    PageScaffold(
        title = "我的",
        leading = {},
        trailing = {                                                                            // 右侧：齿轮进设置
            Image(painterResource(R.drawable.ic_gear), "设置",
                Modifier.clickable { nav.push(Route.Settings) }.padding(horizontal = rpx(10)),
                colorFilter = ColorFilter.tint(Pal.ink))
        },
        scrollable = true,
        bottomBar = ComposableSingletonsDMineScreen.mineTabBar,
    ) {
        /* —— 头部：深色底账号条，点击进入资料编辑 —— */
        Row(Modifier.fillMaxWidth().background(Pal.ink).clickable { nav.push(Route.DProfileEdit) }
            .padding(rpx(36), rpx(44)),
            verticalAlignment = Alignment.CenterVertically) {
            // isNotBlank means an avatar made only of whitespace still falls back to the
            // placeholder circle.
            if (state.avatar.isNotBlank()) {
                RemoteImage(state.avatar, rpx(112), rpx(112), shape = CircleShape)
            } else {
                // 没有头像时显示「客」字占位
                Box(Modifier.size(rpx(112)).background(Pal.paper, CircleShape),
                    contentAlignment = Alignment.Center) {
                    Text("客", color = Pal.ink45, fontSize = rpxText(44), fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(Modifier.width(rpx(26)))
            Column {
                Text("我的账号", color = Pal.paper, fontSize = rpxText(44), fontWeight = FontWeight.SemiBold,
                    fontFamily = serifFamily, letterSpacing = rpxText(1.92f))
                Spacer(Modifier.height(rpx(12)))
                // ifEmpty only catches an empty string; a phone value of spaces would be shown as
                // is.
                Text(state.phone.ifEmpty { "未登录" }, color = Pal.paper65, fontSize = rpxText(26))
            }
        }

        /* —— 订单入口 —— */
        OrderSection("订单") {
            // The first three entries share one route and differ only by the filter string ("all",
            // "ongoing", "review"); after-sales has its own route.
            OrderEntry("单", "全部订单") { nav.push(Route.DMyOrders("all")) }
            OrderEntry("进", "进行中") { nav.push(Route.DMyOrders("ongoing")) }
            OrderEntry("评", "待评价") { nav.push(Route.DMyOrders("review")) }
            OrderEntry("售", "退款售后") { nav.push(Route.DAfterSales) }
        }

        /* —— 内容入口（最后一格为空白占位）—— */
        OrderSection("内容") {
            OrderEntry("册", "我的相册") { nav.push(Route.DAlbums) }
            OrderEntry("评", "我的评价") { nav.push(Route.DMyReviews) }
            // Opens the same route as tapping the header row.
            OrderEntry("资", "个人信息") { nav.push(Route.DProfileEdit) }
            // The empty label makes this cell disabled and blank, so the section keeps four equal
            // cells and its columns line up with the order section above.
            OrderEntry("\u3000", "") {}
        }
    }
}

/** 分区卡片：标题 + 一行入口。 */
@Composable
private fun OrderSection(title: String, content: @Composable RowScope.() -> Unit) {
    // The padding before background acts as an outer margin around the white card; the padding
    // after it insets the content inside the card.
    Column(
        modifier = Modifier.fillMaxWidth().padding(rpx(24), rpx(16))
            .background(Pal.white, RoundedCornerShape(rpx(20))).padding(vertical = rpx(10)),
    ) {
        Text(title, Modifier.padding(rpx(28), rpx(14)), color = Pal.ink, fontSize = rpxText(28),
            fontWeight = FontWeight.SemiBold)
        // content runs with this Row as its RowScope, which is what lets OrderEntry use weight.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) { content() }
    }
}

/** 一格入口：上方图标块，下方标签；标签为空时只占位，不可点击。 */
@Composable
private fun RowScope.OrderEntry(icon: String, label: String, onClick: () -> Unit) {
    // Only the label decides whether the cell is active; the icon text is ignored for this.
    val enabled = label.isNotEmpty()

    // weight(1f) on every entry splits the row evenly, e.g. four entries each get a quarter of the
    // width.
    Column(Modifier.weight(1f).clickable(enabled = enabled, onClick = { onClick() }).padding(vertical = rpx(24)),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(rpx(80))
            .background(if (enabled) Pal.ink06 else Color.Transparent, RoundedCornerShape(rpx(24))),
            contentAlignment = Alignment.Center) {
            // A disabled cell draws neither the icon nor a background, leaving an empty 80-unit
            // box that still keeps the spacing.
            if (enabled) Text(icon, color = Pal.ink, fontSize = rpxText(36), fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(rpx(12)))
        // Labels are cut to one line with an ellipsis so a long label cannot make one cell taller
        // than the rest.
        Text(label, color = Pal.ink65, fontSize = rpxText(24), maxLines = 1,
            overflow = TextOverflow.Ellipsis)
    }
}
