/*
 * Renders the store tab in two modes driven by DStoreHomeViewModel's state. When no store is
 * entered and nothing is loading, it shows a store picker with a search field, a city chooser and
 * a store list. Otherwise it shows the entered store's header, optional category tabs, a package
 * search and a package list. Both tapping a store card and scanning end in vm.loadStore with a
 * token. Notices render above either mode, and the tab bar, headers, loading rows and spacers come
 * from prebuilt lambdas on ComposableSingletonsDStoreHomeScreen.
 */
package com.pritarel.app.ui.customer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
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
import com.pritarel.app.data.model.AnnouncementItem
import com.pritarel.app.data.model.DSelfPackage
import com.pritarel.app.data.model.DStoreBrief
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.components.Segmented
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format
import com.pritarel.customer.scan.ScanHub

/** 门店首页（标签页）：公告；无门店时门店列表（搜索 + 城市筛选）；进店后自助套餐（分类 + 搜索）。 */
@Composable
fun DStoreHomeScreen() {
    // 不按条目区分：去登录页再回来仍是同一实例，pendingScan 才能保留
    val vm: DStoreHomeViewModel = viewModel()
    // Every branch below reads this one snapshot; each new value from the view model's state flow
    // recomposes the page.
    val state by vm.state.collectAsState()
    val navigator = ServiceLocator.navigator
    val parts = ComposableSingletonsDStoreHomeScreen
    // 扫码进店：扫到的 token 经 ScanHub 交回
    val onScan = {
        ScanHub.onResult = { token -> if (token != null) vm.loadStore(token) }
        navigator.push(Route.DScan)
    }
    // Runs once when the screen enters composition. onShow receives the scan action instead of the
    // screen calling it, so the view model decides whether a scan starts.
    LaunchedEffect(Unit) { vm.onShow(onScan) }

    // The title falls back to a generic label until a store is loaded. scrollable is false because
    // both modes put a weighted LazyColumn in the content.
    PageScaffold(
        title = state.store?.name ?: "门店",
        showBack = false,
        scrollable = false,
        trailing = {
            Text("扫码", color = Pal.ink, fontSize = rpxText(28), modifier = Modifier.clickable {
                // Login state is read from the session at click time; the view model then either
                // opens Login or runs the scan.
                vm.requireLoginOrScan(ServiceLocator.session.state.value.isLoggedIn, { navigator.push(Route.Login) }, onScan)
            }.padding(rpx(12)))
        },
        bottomBar = parts.tabBarLambda,
    ) {
        // Closing passes the notice id to the view model; a bar disappears only when the view
        // model removes it from state.notices.
        state.notices.forEach { NoticeBar(it, CloseNoticeReference(vm)::invoke) }
        // 解析门店中（含上次保存的 token）也按有门店态展示加载
        if (!state.hasStore && !state.loading) {
            Row(Modifier.fillMaxWidth().padding(horizontal = rpx(24), vertical = rpx(12)), verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.weight(1f).background(Pal.white, RoundedCornerShape(rpx(999))).padding(horizontal = rpx(28), vertical = rpx(16))) {
                    SimpleTextField(state.storeKeyword, "搜索门店", vm::onStoreSearch, modifier = Modifier.weight(1f))
                }
                // A blank city shows as all cities. Choosing a city happens on the DCityPick
                // route, and this screen only displays state.city.
                Text(state.city.ifBlank { "全部城市" } + " ▾", color = Pal.ink, fontSize = rpxText(26),
                    modifier = Modifier.clickable { navigator.push(Route.DCityPick) }.padding(start = rpx(20)))
            }
            // Item keys come from store ids, and LazyColumn requires keys to be unique, so
            // visibleStores must not contain two stores with the same id.
            val stores = state.visibleStores
            LazyColumn(Modifier.weight(1f)) {
                item(content = parts.discoverHeaderLambda)
                // The loading row sits between the header and whatever stores are present; it does
                // not hide them.
                if (state.storesLoading) item(content = parts.storesLoadingLambda)
                // Tapping a card enters the store by its qrToken, the same call a scan result
                // makes.
                items(stores.size, DiscoverItemKeyFunction({ (it as DStoreBrief).id }, stores),
                    DiscoverContentTypeFunction({ it?.let(DiscoverNullContentType) }, stores)) { i ->
                    with(DiscoverItemContent(stores) { brief -> vm.loadStore(brief.qrToken) }) { invoke(i) }
                }
                item(content = parts.storesSpacerLambda)
            }
        } else {
            // The header needs a non-null store. While a store is still loading, this branch
            // renders without it and shows only the tabs, search and loading row.
            state.store?.let { store ->
                Row(Modifier.fillMaxWidth().background(Pal.white).padding(horizontal = rpx(28), vertical = rpx(20)),
                    verticalAlignment = Alignment.CenterVertically) {
                    RemoteImage(store.avatar, rpx(88), shape = RoundedCornerShape(rpx(16)))
                    Column(Modifier.weight(1f).padding(horizontal = rpx(20))) {
                        Text(store.name, color = Pal.ink, fontSize = rpxText(30), fontWeight = FontWeight.SemiBold, maxLines = 1,
                            overflow = TextOverflow.Ellipsis)
                        // A paused store is marked only by this line; its packages are still
                        // listed and orderable.
                        if (!state.open) Text("门店暂停接单", color = Pal.frozenRed, fontSize = rpxText(22))
                        Text("团购核销 ›", color = Pal.teal, fontSize = rpxText(24), modifier = Modifier.clickable {
                            // The self-order route gets the store id and the token held in state.
                            navigator.push(Route.DSelfOrder(storeAId = store.id, token = state.token))
                        })
                    }
                    Text("退出门店", color = Pal.ink45, fontSize = rpxText(24), modifier = Modifier.clickable { vm.exitStore() }.padding(rpx(8)))
                }
            }
            if (state.showTabs) {
                // first{} throws when no tab matches activeType, so state must keep activeType
                // among state.tabs whenever showTabs is true.
                Segmented(state.tabs, state.tabs.first { it.first == state.activeType }, { it.second }) { vm.onTab(it.first) }
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = rpx(24), vertical = rpx(12))
                .background(Pal.white, RoundedCornerShape(rpx(999))).padding(horizontal = rpx(28), vertical = rpx(16))) {
                // Package search is separate from store search: this field uses keyword and
                // onSearch, the picker uses storeKeyword and onStoreSearch.
                SimpleTextField(state.keyword, "搜索套餐", vm::onSearch, modifier = Modifier.weight(1f))
            }
            val packages = state.visiblePackages
            LazyColumn(Modifier.weight(1f)) {
                if (state.loading) item(content = parts.packagesLoadingLambda)
                // A package tap reads state.store!!.id, so visiblePackages must be empty whenever
                // store is null. Keys are package ids and must be unique.
                items(packages.size, StoreItemKeyFunction({ (it as DSelfPackage).id }, packages),
                    StoreContentTypeFunction({ it?.let(StoreNullContentType) }, packages)) { i ->
                    with(StoreItemContent(packages) { dsp ->
                        navigator.push(Route.DStoreOrder(storeAId = state.store!!.id, storeAPackageId = dsp.id))
                    }) { invoke(i) }
                }
                item(content = parts.packagesSpacerLambda)
            }
        }
    }
}

/** 一条公告；关闭后不再显示。 */
@Composable
private fun NoticeBar(notice: AnnouncementItem, onClose: (Long) -> Unit) {
    Row(Modifier.fillMaxWidth().background(Pal.amber.copy(alpha = 0.1f)).padding(horizontal = rpx(28), vertical = rpx(14)),
        verticalAlignment = Alignment.CenterVertically) {
        // The content is used when the title is blank; either way the text is capped at two lines.
        Text(notice.title.ifBlank { notice.content }, color = Pal.amber, fontSize = rpxText(24), maxLines = 2,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        // Only the id is reported; NoticeBar keeps no dismissed state of its own.
        Text("×", color = Pal.ink45, fontSize = rpxText(32), modifier = Modifier.clickable { onClose(notice.id) }.padding(start = rpx(16)))
    }
}

/** 门店卡片：头像、名称、评分、地点与起价。 */
@Composable
internal fun StoreBriefCard(brief: DStoreBrief, onClick: () -> Unit) {
    CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(10)).clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            RemoteImage(brief.avatar, rpx(120), shape = RoundedCornerShape(rpx(16)))
            Spacer(Modifier.width(rpx(20)))
            Column(Modifier.weight(1f)) {
                Text(brief.name, color = Pal.ink, fontSize = rpxText(30), fontWeight = FontWeight.SemiBold, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                // The rating shows only when reviewCount > 0. For example, a rating of 4.56 with
                // 12 reviews formats as "★ 4.6 · 12 条评价", with one decimal and rounding.
                Text(if (brief.reviewCount > 0) "★ ${"%.1f".format(brief.rating)} · ${brief.reviewCount} 条评价" else "暂无评价",
                    color = if (brief.reviewCount > 0) Pal.amber else Pal.ink45, fontSize = rpxText(22))
                // locationName is preferred, and address shows when it is blank.
                Text(brief.locationName.ifBlank { brief.address }, color = Pal.ink45, fontSize = rpxText(22), maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                // With a null minPrice the whole line, including the package count, is omitted.
                brief.minPrice?.let { Text("${brief.packageCount} 个套餐 · ${Format.formatMoney(it)} 起", color = Pal.ink65, fontSize = rpxText(22)) }
            }
        }
    }
}

/** 自助套餐卡片：封面、名称、内容、价格与下单按钮。 */
@Composable
internal fun SelfPackageCard(dsp: DSelfPackage, onOrder: () -> Unit) {
    // Unlike StoreBriefCard, this card is not clickable; ordering happens only through the button.
    CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(10))) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            RemoteImage(dsp.cover, rpx(140), shape = RoundedCornerShape(rpx(16)))
            Column(Modifier.weight(1f).padding(horizontal = rpx(20))) {
                Text(dsp.name, color = Pal.ink, fontSize = rpxText(28), fontWeight = FontWeight.SemiBold, maxLines = 2,
                    overflow = TextOverflow.Ellipsis)
                // The includes text is omitted when blank.
                if (dsp.includes.isNotBlank()) Text(dsp.includes, color = Pal.ink45, fontSize = rpxText(22), maxLines = 2)
                Text(Format.formatMoney(dsp.price), color = Pal.ink, fontSize = rpxText(30), fontWeight = FontWeight.SemiBold)
            }
            PrimaryButton("下单", Modifier.width(rpx(140)), onClick = onOrder)
        }
    }
}
