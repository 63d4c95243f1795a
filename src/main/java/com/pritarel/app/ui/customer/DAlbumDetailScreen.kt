/*
 * Shows one order's delivered photo album. The page has a header card, a switch between negative
 * and retouched photos, a thumbnail grid, an optional cloud-drive link and save actions. The
 * screen gets a view model scoped by entryUid, starts a load, and draws everything from the state
 * flow it collects. Tapping a thumbnail copies the current tab's photo list into local preview
 * state, which opens DeliveryGallery until it is closed. Saving one photo or all photos goes
 * through the view model with the Android context, and the state's saving flags drive both the
 * gallery and the save button.
 */
package com.pritarel.app.ui.customer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.DeliveryPhoto
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.components.Segmented
import com.pritarel.app.ui.components.SegmentedStyle
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format

@Composable
fun DAlbumDetailScreen(entryUid: Long, orderId: Long) {
    // The key includes entryUid, so two entries for the same order get separate view models. The
    // factory runs only when no view model exists yet for that key, so orderId is captured once
    // per key.
    val vm = viewModel<DAlbumDetailViewModel>(
        key = "d-album-detail-$entryUid",
        factory = viewModelFactory { initializer { DAlbumDetailViewModel(orderId) } },
    )
    val uiState by vm.state.collectAsState()
    val navigator = ServiceLocator.navigator
    val context = LocalContext.current
    // A non-empty preview list means the gallery is open, and closing it clears the list.
    // previewTitle and previewIndex are only read while the list is non-empty.
    var preview by remember { mutableStateOf(emptyList<DeliveryPhoto>()) }
    var previewTitle by remember { mutableStateOf("") }
    var previewIndex by remember { mutableStateOf(0) }

    // Runs on first composition and again whenever orderId changes.
    LaunchedEffect(orderId) { vm.load() }

    // The gallery reads savingDelivery and savingText from live state, so save progress keeps
    // updating while it is open.
    if (preview.isNotEmpty()) {
        DeliveryGallery(
            title = previewTitle,
            photos = preview,
            initialIndex = previewIndex,
            saving = uiState.savingDelivery,
            savingText = uiState.savingText,
            onClose = { preview = emptyList() },
            onSave = { photo -> vm.saveOne(context, photo) },
        )
    }

    PageScaffold(
        "相册详情",
        showBack = true,
        onBack = { navigator.pop() },
        scrollable = true,
    ) {
        val order = uiState.order
        // The full-page loading hint appears only when nothing has loaded yet. A reload that
        // already has an order keeps the page, and DRefreshStatus shows the refresh state instead.
        if (uiState.loading && order == null) {
            EmptyHint("加载中...")
            return@PageScaffold
        }
        // This branch is reached when loading has stopped without an order. It shows loadError, or
        // a fixed message when loadError is blank, plus a retry button that calls load().
        if (order == null) {
            EmptyHint(uiState.loadError.ifBlank { "相册加载失败" })
            PrimaryButton("重新加载", Modifier.padding(rpx(24)), onClick = { vm.load() })
            return@PageScaffold
        }

        CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(20))) {
            // Each fallback applies only when the previous name is blank: storeBName, then
            // storeAName, then a fixed title.
            Text(order.storeBName.ifBlank { order.storeAName.ifBlank { "摄影约拍" } }, color = Pal.ink, fontSize = rpxText(36), fontWeight = FontWeight.SemiBold)
            if (order.packageName.isNotBlank()) {
                Text(order.packageName, color = Pal.ink65, fontSize = rpxText(26), modifier = Modifier.padding(top = rpx(8)))
            }
            Text(Format.shootTimeText(order.shootTime), color = Pal.ink65, fontSize = rpxText(26), modifier = Modifier.padding(top = rpx(6)))
            Text(
                "底片 ${uiState.negative.size} 张 · 精修 ${uiState.retouched.size} 张",
                color = Pal.ink,
                fontSize = rpxText(26),
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(top = rpx(10)),
            )
            Text(
                "查看订单详情 ›",
                color = Pal.teal,
                fontSize = rpxText(26),
                modifier = Modifier
                    .clickable { navigator.push(Route.DOrderDetail(order.id)) }
                    .padding(top = rpx(12)),
            )
        }

        // The keys "negative" and "retouched" are compared against uiState.activeTab. If activeTab
        // holds any other value, first throws NoSuchElementException.
        val tabItems = listOf(
            "negative" to albumTabLabel("底片", uiState.negative.size),
            "retouched" to albumTabLabel("精修", uiState.retouched.size),
        )
        Segmented(
            items = tabItems,
            selected = tabItems.first { it.first == uiState.activeTab },
            labelOf = { it.second },
            style = SegmentedStyle.Underline,
            onSelect = { vm.setTab(it.first) },
        )
        // This retry calls load(true), while the full-page retry above calls load().
        DRefreshStatus(uiState.refreshing, uiState.loadError, true) { vm.load(true) }

        Column(Modifier.fillMaxWidth().padding(horizontal = rpx(24), vertical = rpx(12))) {
            if (uiState.photos.isNotEmpty()) {
                // The index is a position in uiState.photos, the list of the active tab. The title
                // is picked from the tab, and the list is assigned last, which opens the gallery.
                AlbumGrid(photos = uiState.photos) { index ->
                    previewTitle = if (uiState.activeTab == "negative") "底片" else "精修成品"
                    previewIndex = index
                    preview = uiState.photos
                }
            }

            if (uiState.cloudUrl.isNotBlank()) {
                Spacer(Modifier.height(rpx(20)))
                Text("本组照片在网盘", color = Pal.ink, fontSize = rpxText(26), fontWeight = FontWeight.SemiBold)
                Text(uiState.cloudUrl, color = Pal.teal, fontSize = rpxText(22), modifier = Modifier.padding(top = rpx(8)))
                Box(
                    Modifier
                        .clip(RoundedCornerShape(rpx(999)))
                        .background(Pal.ink02)
                        .clickable { copyText(context, uiState.cloudUrl, "网盘链接已复制") }
                        .padding(horizontal = rpx(28), vertical = rpx(14)),
                ) {
                    Text("复制网盘链接", color = Pal.ink, fontSize = rpxText(24))
                }
            }
            // The empty hint appears only when there are no photos and no cloud link.
            if (uiState.photos.isEmpty() && uiState.cloudUrl.isBlank()) {
                EmptyHint("本组暂无照片")
            }

            Text(
                text = "照片仅为预览，点击下载为原图；网盘链接（如阿里云盘）内也是原图",
                color = Pal.ink45,
                fontSize = rpxText(22),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = rpx(20)),
            )
            if (uiState.photos.isNotEmpty()) {
                Spacer(Modifier.height(rpx(16)))
                // While saving, the button shows savingText, or a fixed fallback if it is blank.
                // Otherwise it shows the count, for example 12 photos gives "保存全部到手机（12 张）". The
                // button is disabled during saving, so saveAll cannot be started twice from here.
                val actionText = if (uiState.savingDelivery) {
                    uiState.savingText.ifBlank { "保存中..." }
                } else {
                    "保存全部到手机（${uiState.photos.size} 张）"
                }
                PrimaryButton(actionText, enabled = !uiState.savingDelivery) { vm.saveAll(context) }
            }
        }

        Spacer(Modifier.height(rpx(40)))
    }
}

/**
 * Appends the count only when it is positive. For example, ("底片", 5) gives "底片 5", and ("精修", 0)
 * gives "精修".
 */
private fun albumTabLabel(base: String, count: Int): String {
    return if (count > 0) "$base $count" else base
}

@Composable
private fun AlbumGrid(
    photos: List<DeliveryPhoto>,
    onOpen: (Int) -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val gap = 8.dp
        // Roughly one column per 96dp of width, kept between 2 and 4 columns
        val columns = (maxWidth / 96.dp).toInt().coerceIn(2, 4)
        // The gaps are subtracted before dividing. For a width of 360dp, 360/96 = 3.75 truncates
        // to 3 columns, and each cell is (360 − 16) / 3 ≈ 114.7dp, so the cells are square.
        val cell = (maxWidth - gap * (columns - 1)) / columns
        Column(verticalArrangement = Arrangement.spacedBy(gap)) {
            // chunked makes rows of up to columns items, and the last row may be shorter. The flat
            // index is rebuilt as rowIndex * columns + colIndex, so with 3 columns, row 2 column 1
            // opens photo 7.
            photos.chunked(columns).forEachIndexed { rowIndex, row ->
                Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                    row.forEachIndexed { colIndex, photo ->
                        val index = rowIndex * columns + colIndex
                        Box(
                            Modifier
                                .size(cell)
                                .clip(RoundedCornerShape(rpx(16)))
                                .clickable(onClickLabel = "浏览照片", role = Role.Button) { onOpen(index) },
                        ) {
                            RemoteImage(
                                url = photo.thumbUrl.ifBlank { photo.url },
                                width = cell,
                                height = cell,
                            )
                        }
                    }
                }
            }
        }
    }
}
