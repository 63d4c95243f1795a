/*
 * Shows the notification list with an unread count from MessagesViewModel, loading it when the
 * screen enters composition. Tapping a card marks it read and, when it refers to an order, calls
 * onOpenOrder with that id; the tab bar at the bottom is drawn for sourceRoute.
 */
package com.pritarel.app.ui.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.CustomerTabBar
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/** 消息（标签页）：通知列表与未读数；点开标为已读，关联订单的进入订单。 */
@Composable
fun MessagesScreen(uid: Long, onOpenOrder: (Long) -> Unit, sourceRoute: Route) {
    // Keyed by uid, so each user id gets its own view model instance.
    val vm: MessagesViewModel = viewModel(key = "messages-$uid")
    val state by vm.state.collectAsState()
    // Keyed on Unit, so load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }

    PageScaffold(title = "消息", showBack = false, scrollable = false, bottomBar = { CustomerTabBar(sourceRoute) }) {
        Text(
            if (state.unread > 0) "${state.unread} 条未读" else "暂无未读消息",
            color = Pal.ink45, fontSize = rpxText(24), modifier = Modifier.padding(horizontal = rpx(28), vertical = rpx(16)),
        )
        when {
            // The loading and empty hints apply only to an empty list, so an existing list stays
            // visible during a reload and a load error is shown only when there is nothing to
            // list.
            state.loading && state.list.isEmpty() -> EmptyHint("加载中...")
            // An empty error string falls back to the no-messages text.
            state.list.isEmpty() -> EmptyHint(state.error.ifEmpty { "暂无消息" })
            else -> LazyColumn(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(rpx(16))) {
                // Items are keyed by id, which must be unique within the list.
                items(state.list, key = { it.id }) { item ->
                    CardBox(Modifier.padding(horizontal = rpx(24)).clickable {
                        vm.markRead(item)
                        // markRead runs on every tap, even on read items; navigation happens only
                        // for a non-null refId above zero.
                        item.refId?.takeIf { it > 0 }?.let(onOpenOrder)
                    }) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Unread items get a small danger-coloured dot before the title.
                            if (!item.read) {
                                Box(Modifier.size(rpx(14)).background(Pal.danger, CircleShape))
                                Spacer(Modifier.width(rpx(12)))
                            }
                            Text(item.title, color = Pal.ink, fontSize = rpxText(28), fontWeight = FontWeight.SemiBold)
                        }
                        Spacer(Modifier.height(rpx(8)))
                        Text(item.content, color = Pal.ink55, fontSize = rpxText(26))
                    }
                }
            }
        }
    }
}
