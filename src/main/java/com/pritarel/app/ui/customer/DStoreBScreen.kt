/*
 * Shows a read-only profile page for a photo store, built from a view model's state flow that
 * holds the store record, its rating and review count, its listed packages, a loading flag and a
 * load error text. The screen asks the view model to load the store when first composed, and again
 * when the user taps retry. Once the store is present, a lazy column stacks a header card, a
 * location card, a contact card, an optional intro card, an optional package list and a fixed
 * trailing note. Cards turn taps into navigation to a location preview, a phone dialer intent, a
 * clipboard copy or a toast.
 */
package com.pritarel.app.ui.customer

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.StoreBInfo
import com.pritarel.app.data.model.StoreBPackageDto
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.nav.AppNavigator
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format

/**
 * 摄影店只读简介页：展示店铺资料、位置、联系方式与在架套餐。
 */

@Composable
fun DStoreBScreen(entryUid: Long, storeBId: Long) {
    // The key includes both ids, so each entry and store pair gets its own view model instance;
    // for example, entryUid 3 and storeBId 7 give "d-store-b-3-7", and opening store 8 from the
    // same entry gets a fresh state rather than store 7's cached data.
    val vm: DStoreBViewModel = viewModel(key = "d-store-b-$entryUid-$storeBId")
    val state by vm.state.collectAsState()
    val navigator: AppNavigator = ServiceLocator.navigator
    val context = LocalContext.current

    // Keyed on storeBId, so load runs once per store id and is not repeated on ordinary
    // recomposition; it runs again only if storeBId changes while this screen stays composed.
    LaunchedEffect(storeBId) { vm.load(storeBId) }

    val store = state.store
    PageScaffold(
        title = store?.name?.takeIf { it.isNotBlank() } ?: "摄影店",
        showBack = true,
        scrollable = false
    ) {
        // There are three cases: no store and not loading shows the error with a retry link; any
        // loaded store shows the content, even while a reload is in progress; no store while
        // loading falls through and shows an empty container.
        when {
            state.store == null && !state.loading -> {
                // 取店铺资料失败时在容器内部内联提示
                Column(
                    Modifier.fillMaxSize().padding(top = rpx(120)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // loadError is shown as given, so the error branch relies on the view model
                    // filling it in whenever loading ends without a store.
                    Text(state.loadError, fontSize = rpxText(26), color = Pal.ink45)
                    Spacer(Modifier.height(rpx(24)))
                    Text(
                        "重新加载",
                        fontSize = rpxText(26),
                        color = Pal.teal,
                        modifier = Modifier.clickable { vm.load(storeBId) }
                    )
                }
            }
            state.store != null -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = rpx(24), vertical = rpx(20)),
                    verticalArrangement = Arrangement.spacedBy(rpx(20))
                ) {
                    // The !! calls rely on this branch's store != null check; state is a delegated
                    // property, so Kotlin cannot smart-cast state.store here.
                    item { HeaderCard(state.store!!, state.rating, state.reviewCount) }
                    item {
                        // The card reports lat, lng and name in that order; the Route takes them
                        // in the order name, lat, lng, so the arguments are reordered here.
                        LocationCard(state.store!!) { lat, lng, name ->
                            navigator.push(Route.LocationPreview(name, lat, lng))
                        }
                    }
                    item { ContactCard(state.store!!) }
                    // 店铺简介（可选）
                    if (state.store!!.intro.isNotBlank()) {
                        item {
                            CardBox(Modifier.padding(horizontal = rpx(0))) {
                                InnerTitle("店铺简介")
                                Text(
                                    state.store!!.intro,
                                    fontSize = rpxText(26),
                                    color = Pal.ink68,
                                    lineHeight = rpxText(42f)
                                )
                            }
                        }
                    }
                    // 在架套餐列表（仅展示）
                    if (state.packages.isNotEmpty()) {
                        item {
                            CardBox(Modifier.padding(horizontal = rpx(0))) {
                                InnerTitle("在架套餐")
                                Text(
                                    "以下为摄影店当前在架套餐，购买请到妆造店门店或扫码下单",
                                    fontSize = rpxText(22),
                                    color = Pal.ink45,
                                    modifier = Modifier.padding(bottom = rpx(14))
                                )
                                Column(
                                    verticalArrangement = Arrangement.spacedBy(rpx(24)),
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    state.packages.forEach { pkg -> PackageItem(pkg) }
                                }
                            }
                        }
                    }
                    // This fixed item is always added after the packages and before the bottom
                    // spacer, whether or not any packages exist.
                    item(content = ComposableSingletonsDStoreBScreenKt.orderEntryNoteLambda)
                    // 底部留白
                    item { Spacer(Modifier.height(rpx(48))) }
                }
            }
            // 否则为加载中，容器内不放内容
        }
    }
}

@Composable
private fun HeaderCard(info: StoreBInfo, rating: Double, reviewCount: Int) {
    CardBox(Modifier.padding(horizontal = rpx(0))) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The logo is used when it is non-blank; otherwise the avatar is used, which may be
            // null. If both are blank, no image or gap is drawn and the text column starts at the
            // card edge.
            val logoUrl = info.logo.takeIf { it.isNotBlank() } ?: info.avatar
            if (!logoUrl.isNullOrBlank()) {
                RemoteImage(
                    logoUrl,
                    rpx(128),
                    rpx(128),
                    shape = RoundedCornerShape(rpx(20))
                )
                Spacer(Modifier.width(rpx(24)))
            }
            Column(Modifier.weight(1f)) {
                Text(
                    info.name,
                    fontSize = rpxText(36),
                    color = Pal.ink,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(rpx(10)))
                // The rating is only trusted when reviewCount is above zero; for example, a rating
                // of 4.66 with 12 reviews reads "★ 4.7 · 12 条评价", while 0 reviews shows "暂无评价"
                // whatever the rating is.
                val ratingText = if (reviewCount > 0) "★ ${"%.1f".format(rating)} · ${reviewCount} 条评价" else "暂无评价"
                Text(ratingText, fontSize = rpxText(24), color = if (reviewCount > 0) Pal.amber else Pal.ink45)
                // 优先显示 locationName，为空时回退详细地址
                val locationText = listOf(info.locationName, info.address).firstOrNull { it.isNotBlank() } ?: ""
                if (locationText.isNotBlank()) {
                    Spacer(Modifier.height(rpx(8)))
                    Text(
                        locationText,
                        fontSize = rpxText(24),
                        color = Pal.ink45,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

/** 「店铺位置」卡片：展示区域/地址 + 地图导航按钮。 */
@Composable
private fun LocationCard(info: StoreBInfo, onNavigate: (Double, Double, String) -> Unit) {
    val locationText = listOf(info.locationName, info.address).firstOrNull { it.isNotBlank() } ?: ""
    CardBox(Modifier.padding(horizontal = rpx(0))) {
        InnerTitle("店铺位置")
        if (locationText.isNotBlank()) {
            Text(locationText, fontSize = rpxText(26), color = Pal.ink, lineHeight = rpxText(40f))
        }
        Spacer(Modifier.height(rpx(20)))
        val lat = info.lat
        val lng = info.lng
        // The button is disabled unless both coordinates are present; a store with only one of lat
        // or lng counts as having no location.
        val hasLocation = lat != null && lng != null
        PrimaryButton(
            text = if (hasLocation) "导航前往" else "该店铺未设置定位",
            enabled = hasLocation,
            onClick = {
                if (lat != null && lng != null) {
                    // The preview is titled with locationName when it is non-blank, else with the
                    // store name. The address is not used here, unlike the text shown above the
                    // button.
                    onNavigate(lat, lng, info.locationName.takeIf { it.isNotBlank() } ?: info.name)
                } else {
                    AppEvents.toast("该店铺未设置定位，无法导航")
                }
            }
        )
    }
}

@Composable
private fun ContactCard(info: StoreBInfo) {
    val context = LocalContext.current
    // These takeIf chains turn a blank value into "", so the isBlank and isNotBlank checks below
    // only need to handle empty strings.
    val phone = info.phone.takeIf { it.isNotBlank() } ?: ""
    val serviceWechat = info.serviceWechat.takeIf { it.isNotBlank() } ?: ""
    // 三项信息都没有时不渲染整卡，避免空白标题
    if (phone.isBlank() && serviceWechat.isBlank() && info.businessHours.isBlank()) return

    CardBox(Modifier.padding(horizontal = rpx(0))) {
        InnerTitle("联系方式")
        if (phone.isNotBlank()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        // ACTION_DIAL only opens the dialer with the number filled in; it does not
                        // place the call, so it needs no call permission. The phone text goes into
                        // the tel: URI as it is.
                        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
                        context.startActivity(intent)
                    }
                    .padding(top = rpx(14)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text("联系电话", fontSize = rpxText(26), color = Pal.ink45, modifier = Modifier.width(rpx(180)))
                Text(
                    phone,
                    fontSize = rpxText(26),
                    color = Pal.teal,
                    textDecoration = TextDecoration.Underline,
                    modifier = Modifier.weight(1f)
                )
                Text("拨打 ›", fontSize = rpxText(24), color = Pal.ink45)
            }
        }
        if (serviceWechat.isNotBlank()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The copied value goes onto the system clipboard with the label
                        // "serviceWechat"; the toast confirms the copy because nothing else on
                        // screen changes.
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("serviceWechat", serviceWechat))
                        AppEvents.toast("客服微信号已复制")
                    }
                    .padding(top = rpx(18)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text("客服微信", fontSize = rpxText(26), color = Pal.ink45, modifier = Modifier.width(rpx(180)))
                Text(serviceWechat, fontSize = rpxText(26), color = Pal.ink, modifier = Modifier.weight(1f),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("复制 ›", fontSize = rpxText(24), color = Pal.ink45)
            }
        }
        // Business hours have no click action and are top-aligned, so text that wraps to several
        // lines stays level with its label.
        if (info.businessHours.isNotBlank()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = rpx(18)),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                Text("营业时间", fontSize = rpxText(26), color = Pal.ink45, modifier = Modifier.width(rpx(180)))
                Text(info.businessHours, fontSize = rpxText(26), color = Pal.ink, modifier = Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun PackageItem(pkg: StoreBPackageDto) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 封面图
        if (pkg.cover.isNotBlank()) {
            // The cover is drawn at a fixed 660 by 330 rpx, a 2:1 box; when there is no cover, the
            // gap below it is skipped too, so the name starts at the top.
            RemoteImage(
                pkg.cover,
                rpx(660),
                rpx(330),
                shape = RoundedCornerShape(rpx(16))
            )
            Spacer(Modifier.height(rpx(14)))
        }
        Text(
            pkg.name,
            fontSize = rpxText(28),
            color = Pal.ink,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(rpx(6)))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text(
                Format.formatMoney(pkg.price),
                fontSize = rpxText(30),
                color = Pal.amber,
                fontWeight = FontWeight.SemiBold
            )
            // The duration appears after the price only when it is non-blank, along with its
            // spacer, so a package with no duration shows the price alone.
            if (pkg.duration.isNotBlank()) {
                Spacer(Modifier.width(rpx(16)))
                Text(pkg.duration, fontSize = rpxText(24), color = Pal.ink45)
            }
        }
        // The includes line is prefixed with a fixed label and is skipped entirely when blank, so
        // no empty label is left.
        if (pkg.includes.isNotBlank()) {
            Spacer(Modifier.height(rpx(6)))
            Text(
                "套餐内容：${pkg.includes}",
                fontSize = rpxText(24),
                color = Pal.ink65
            )
        }
    }
}
