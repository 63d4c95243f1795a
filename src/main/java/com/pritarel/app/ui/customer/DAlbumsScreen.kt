/*
 * Shows the user's albums as a pull-to-refresh lazy list, where each card opens that album's
 * detail page. DAlbumsScreen gets a view model keyed by entryUid and collects its state. It calls
 * load on first composition, on retry and on pull-to-refresh. The list body comes from that state:
 * a skeleton while there are no rows, an empty hint when there are no rows and no error, or else
 * the cards followed by a footer note.
 */
package com.pritarel.app.ui.customer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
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
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/** 我的相册列表，点卡片进入相册详情。 */
@Composable
fun DAlbumsScreen(entryUid: Long) {
    // 同一导航入口复用，不同入口独立重建
    val vm: DAlbumsViewModel = viewModel(key = "d-albums-$entryUid")
    // Every new state value from the view model recomposes the screen through this delegate.
    val s by vm.state.collectAsState()
    val nav = ServiceLocator.navigator
    // Unit as the key means this runs each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }

    PageScaffold(title = "我的相册", showBack = true, onBack = { nav.pop() }, scrollable = false) {
        DRefreshStatus(
            refreshing = s.refreshing,
            error = s.loadError,
            hasContent = s.albums.isNotEmpty(),
            onRetry = { vm.load() },
        )
        // weight(1f) gives the refresh container the height left below the status row, so the lazy
        // list gets a bounded height.
        DRefreshContainer(
            refreshing = s.refreshing,
            onRefresh = { vm.load() },
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
            LazyColumn(modifier = Modifier.fillMaxWidth()) {
                // Branch order matters: while loading=true with 3 rows already shown, the first
                // branch fails and the cards stay visible during the refresh.
                when {
                    s.loading && s.albums.isEmpty() -> item { DSkeletonEntryList() }
                    // When the list is empty and loadError is not blank, this branch is skipped,
                    // so the else branch draws only the footer note.
                    s.albums.isEmpty() && s.loadError.isBlank() -> item { DEmptyHint() }
                    else -> {
                        // Lazy list keys must be unique, so two rows with the same id would throw;
                        // stable keys keep each card's state across reloads.
                        items(s.albums, key = { it.id }) { a ->
                            AlbumCard(a) {
                                nav.push(Route.DAlbumDetail(a.id))
                            }
                        }
                        item { DPagingFooterNote() }
                    }
                }
            }
        }
    }
}

@Composable
private fun AlbumCard(a: DAlbumsViewModel.AlbumRow, onClick: () -> Unit) {
    // Modifier order sets the layout: the first padding is an outer margin, and the background and
    // click area sit inside it. The last padding insets the content within the white card.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = rpx(24), vertical = rpx(16))
            .background(Pal.white, RoundedCornerShape(rpx(20)))
            .clickable(onClick = onClick)
            .padding(rpx(20)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (a.cover.isNotBlank()) {
            RemoteImage(
                url = a.cover,
                width = rpx(200),
                height = rpx(200),
                shape = RoundedCornerShape(rpx(16)),
            )
        } else {
            // The placeholder keeps the same 200-unit square as a real cover, so the text column
            // lines up on every card.
            Box(
                modifier = Modifier
                    .size(rpx(200))
                    .background(Pal.ink06, RoundedCornerShape(rpx(16))),
                contentAlignment = Alignment.Center,
            ) {
                Text("相册", color = Pal.ink30, fontSize = rpxText(30), fontWeight = FontWeight.SemiBold)
            }
        }
        Spacer(Modifier.width(rpx(20)))
        // Weight makes the text column take the width left between the image and the trailing
        // arrow, and long names are cut to one line.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(rpx(6))) {
            Text(a.storeName, color = Pal.ink, fontSize = rpxText(30), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (a.packageName.isNotBlank()) {
                Text(a.packageName, color = Pal.ink65, fontSize = rpxText(24), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Text(a.countText, color = Pal.ink, fontSize = rpxText(26), fontWeight = FontWeight.Medium)
            Text(a.shootTimeText, color = Pal.ink45, fontSize = rpxText(22))
            if (a.hasCloud) {
                Text("含网盘链接", color = Pal.teal, fontSize = rpxText(22))
            }
        }
        Text("›", color = Pal.ink30, fontSize = rpxText(40))
    }
}

// 列表状态项：ComposableSingletonsDAlbumsScreenKt 的加载 / 空 / 说明项
@Composable
private fun LazyItemScope.DSkeletonEntryList() = ComposableSingletonsDAlbumsScreenKt.loadingLambda(this)

@Composable
private fun LazyItemScope.DEmptyHint() = ComposableSingletonsDAlbumsScreenKt.emptyAlbumsHintLambda(this)

/**
 * This note appears only after the cards, never with the skeleton or the empty hint.
 */
@Composable
private fun LazyItemScope.DPagingFooterNote() = ComposableSingletonsDAlbumsScreenKt.albumsPreviewNoteLambda(this)
