/*
 * Customer bottom navigation with four fixed tabs. Each tab compares its route to current to
 * choose its icon and label colour. A tap asks the navigator to switch to that tab's route.
 */
package com.pritarel.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.shared.R

/**
 * Holds drawable resource ids for the normal icon and the active icon.
 */
private class Tab(val route: Route, val label: String, val icon: Int, val activeIcon: Int)

/**
 * The list order is the left-to-right order of the tabs.
 */
private val TABS = listOf(
    Tab(Route.DStoreHome, "首页", R.drawable.tab_home, R.drawable.tab_home_active),
    Tab(Route.DHome, "约拍", R.drawable.tab_order, R.drawable.tab_order_active),
    Tab(Route.Messages, "消息", R.drawable.tab_message, R.drawable.tab_message_active),
    Tab(Route.DMine, "我的", R.drawable.tab_mine, R.drawable.tab_mine_active),
)

/** 顾客端底部标签栏：当前页用 _active 图标并加深文字，点其他标签切换。 */
@Composable
fun CustomerTabBar(current: Route) {
    /**
     * navigationBarsPadding keeps the tabs above the system navigation bar.
     */
    Row(Modifier.fillMaxWidth().background(Pal.white).navigationBarsPadding()) {
        TABS.forEach { tab ->
            val active = tab.route == current
            Column(
                Modifier
                    .weight(1f)
                    .clickable { ServiceLocator.navigator.switchTab(tab.route) }
                    .padding(vertical = rpx(10)),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // contentDescription is null, so the label text carries the meaning.
                Image(painterResource(if (active) tab.activeIcon else tab.icon), null, Modifier.size(rpx(48)))
                Text(tab.label, color = if (active) Pal.ink else Pal.ink45, fontSize = rpxText(20))
            }
        }
    }
}
