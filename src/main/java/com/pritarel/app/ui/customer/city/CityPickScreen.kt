/*
 * Renders the city picker from one CityPickViewModel. It collects the view model's state and shows
 * tabs, the current and map-picked city and, on the domestic tab, a search field. It fills one
 * lazy list according to tab, keyword and address-loading state, and forwards taps to the view
 * model. City taps here go through cityPickScreenChoose, which pops the screen only when the view
 * model accepts the city. Locating starts with an in-app consent dialog, then the system
 * permission request, whose result calls locate or permissionDenied; a lifecycle observer stops
 * locating on ON_STOP. The letter index scrolls to positions precomputed from CityData.groups.
 */
package com.pritarel.app.ui.customer.city

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.DAddress
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.Segmented
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.nav.AppNavigator
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import kotlinx.coroutines.launch

/**
 * Each label is a top-level val, so one lambda instance is created once and reused on every call.
 * RowScope receivers fit row-shaped content slots such as button content.
 */
internal val agreeAndLocateLabel: @Composable RowScope.() -> Unit = {
    Text("同意并定位", color = Pal.ink)
}
/**
 * Used twice: as the consent dialog title and, invoked directly, as the content of the locate
 * button.
 */
internal val useCurrentLocationTitle: @Composable () -> Unit = {
    Text("使用当前位置")
}
/**
 * This text promises no background location and that manual selection works without permission.
 */
internal val locationPermissionHint: @Composable () -> Unit = {
    Text(
        "将使用高德定位和逆地理编码识别当前城市，需要位置权限。不启用后台定位；不授权也能手动选城或搜索地图。",
    )
}
internal val pickManuallyLabel: @Composable RowScope.() -> Unit = {
    Text("手动选择", color = Pal.ink45)
}
/**
 * Content of the row that chooses the empty string, which the choose helper treats as no city
 * filter.
 */
internal val allCitiesLabel: @Composable RowScope.() -> Unit = {
    Text("全部城市", fontSize = rpxText(24), color = Pal.ink45)
}
/**
 * LazyItemScope receivers mean these can only be invoked inside a lazy list item.
 */
internal val recommendedCitiesTitle: @Composable LazyItemScope.() -> Unit = {
    CitySectionTitle("推荐城市")
}
internal val overseasUnavailableHint: @Composable LazyItemScope.() -> Unit = {
    EmptyHint("海外地区暂未开通，请选择国内城市")
}
/**
 * Same text as retryLabel, only dimmer (ink45).
 */
internal val retryLabelMuted: @Composable RowScope.() -> Unit = {
    Text("重试", color = Pal.ink45)
}
internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text("重试", color = Pal.ink)
}
internal val loadingAddressesHint: @Composable LazyItemScope.() -> Unit = {
    EmptyHint("正在加载地址…")
}
internal val openSettingsLabel: @Composable RowScope.() -> Unit = {
    Text("前往系统设置", color = Pal.ink)
}
internal val noSavedAddressesHint: @Composable LazyItemScope.() -> Unit = {
    EmptyHint("暂无已保存地址，请在国内城市中选择，或使用地图选点")
}
internal val clearLabel: @Composable RowScope.() -> Unit = {
    Text("清除", fontSize = rpxText(22), color = Pal.ink45)
}
internal val noCityFoundHint: @Composable LazyItemScope.() -> Unit = {
    EmptyHint("未找到城市，可尝试中文、拼音或首字母")
}
internal val pickOnMapLabel: @Composable RowScope.() -> Unit = {
    Text("地图选点", fontSize = rpxText(25), color = Pal.ink)
}

/** 选择城市：国内城市（搜索 / 推荐 / A–Z）、我的地址、海外；可定位或地图选点，选中后回到门店首页。 */
@Composable
fun CityPickScreen(entryUid: Long) {
    // The key includes entryUid, so each distinct entryUid gets its own view model instance from
    // the current ViewModelStoreOwner instead of sharing one.
    val vm: CityPickViewModel = viewModel(key = "d-city-pick-$entryUid")
    // The State object is kept as well as its value: it is handed to the item-content helpers
    // below, while state is this composition's snapshot.
    val st = vm.state.collectAsState()
    val state = st.value
    val nav = ServiceLocator.navigator
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    var askLocate by remember { mutableStateOf(false) }
    // The permission request only runs from the dialog's confirm button; its callback decides
    // between locating and recording the denial.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) vm.locate() else vm.permissionDenied()
    }
    // 页面不可见（ON_STOP）时暂停定位；离开时移除观察者
    DisposableEffect(lifecycleOwner) {
        // Only ON_STOP is acted on; nothing here restarts locating on ON_START, so the user must
        // tap the locate button again.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) vm.stopLocation() }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Must be the effect's last expression, because DisposableEffect needs an onDispose
        // result; keying on lifecycleOwner means a new owner disposes this effect and reruns it
        // with a fresh observer.
        CityPickDisposeEffect(lifecycleOwner, observer, vm)
    }
    // Shown before the system prompt; dismissing it by either route just closes it, and confirming
    // closes it first and then requests fine location.
    if (askLocate) {
        AlertDialog(
            onDismissRequest = { askLocate = false },
            confirmButton = {
                TextButton(onClick = { askLocate = false; permission.launch(Manifest.permission.ACCESS_FINE_LOCATION) }, content = agreeAndLocateLabel)
            },
            dismissButton = { TextButton(onClick = { askLocate = false }, content = pickManuallyLabel) },
            title = useCurrentLocationTitle,
            text = locationPermissionHint,
        )
    }
    // 字母索引 → 列表位置：推荐标题、推荐城市、全部城市三项之后，每组一个标题加其城市
    val letterPositions = remember { var pos = 3; CityData.groups.mapValues { (_, list) -> pos.also { pos += 1 + list.size } } }

    // scrollable is false because the lazy list below scrolls on its own and takes the remaining
    // height via weight.
    PageScaffold(title = "选择城市", scrollable = false) {
        Segmented(CityTab.entries, state.tab, { it.label }) { vm.onTab(it) }
        Row(Modifier.fillMaxWidth().padding(horizontal = rpx(28), vertical = rpx(12)), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // The current-city row appears only once the view model holds a non-blank current
                // city; it is marked selected when it equals the selected name.
                if (state.currentCity.isNotBlank()) {
                    CityRow(state.currentCity, state.selected == state.currentCity) { cityPickScreenChoose(vm, nav, state.currentCity) }
                }
                Text(state.locationHint, color = Pal.ink45, fontSize = rpxText(22))
            }
            TextButton(onClick = { askLocate = true }, enabled = !state.locating) { useCurrentLocationTitle() }
            TextButton(onClick = CityPickOpenMapAction(vm), content = pickOnMapLabel)
        }
        // Opens this app's system details page, built from the package name, so the user can grant
        // the permission after denying it.
        if (state.permissionDenied) {
            TextButton(onClick = {
                context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)))
            }, content = openSettingsLabel)
        }
        state.pendingMapCity?.let { city -> CityRow(city, state.selected == city) { cityPickScreenChoose(vm, nav, city) } }
        if (state.message.isNotBlank()) {
            Text(state.message, color = Pal.frozenRed, fontSize = rpxText(24), modifier = Modifier.padding(horizontal = rpx(28)))
        }
        if (state.tab == CityTab.DOMESTIC) {
            Row(Modifier.fillMaxWidth().background(Pal.white).padding(horizontal = rpx(28), vertical = rpx(16)), verticalAlignment = Alignment.CenterVertically) {
                SimpleTextField(state.keyword, "搜索城市（中文 / 拼音 / 首字母）", CityPickSearchHandler(vm), modifier = Modifier.weight(1f))
                // The clear button checks isNotEmpty, while grouped below checks isBlank, so a
                // whitespace-only keyword shows both the clear button and the grouped list.
                if (state.keyword.isNotEmpty()) TextButton(onClick = { vm.onSearch("") }, content = clearLabel)
            }
        }
        // True only for the domestic tab with a blank keyword; it selects the grouped branch and
        // shows the letter index, which share the item positions.
        val grouped = state.tab == CityTab.DOMESTIC && state.keyword.isBlank()
        Row(Modifier.weight(1f)) {
            LazyColumn(Modifier.weight(1f), state = listState) {
                // Branch order matters: overseas and address tabs are handled first, so !grouped
                // is reached for the domestic tab with a non-blank keyword and for any other tab.
                when {
                    state.tab == CityTab.OVERSEAS -> item(content = overseasUnavailableHint)
                    state.tab == CityTab.ADDRESS -> when {
                        // Checked in this order: loading wins over an error, and an error wins
                        // over any addresses already held, so a stale list is not drawn beside an
                        // error.
                        state.addressesLoading -> item(content = loadingAddressesHint)
                        state.addressError.isNotBlank() -> item {
                            Column(Modifier.fillMaxWidth().padding(rpx(28)), horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(state.addressError, color = Pal.ink45, fontSize = rpxText(24))
                                TextButton(onClick = CityPickRetryFailedAddresses(vm), content = retryLabel)
                            }
                        }
                        state.addresses.isEmpty() -> {
                            item(content = noSavedAddressesHint)
                            item { Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) { TextButton(onClick = CityPickRetryEmptyAddresses(vm), content = retryLabelMuted) } }
                        }
                        else -> {
                            val list = state.addresses
                            // The key lambda reads each address's id, casting the item to
                            // DAddress; content comes from AddressItemContent invoked with the
                            // index.
                            items(list.size, AddressItemKey({ (it as DAddress).id }, list), AddressItemContentType(AddressDefaultContentType, list)) { i ->
                                with(AddressItemContent(list, vm, nav)) { invoke(i) }
                            }
                        }
                    }
                    !grouped -> {
                        val results = state.results
                        if (results.isEmpty()) item(content = noCityFoundHint)
                        // The key lambda uses the city name, and CityPickItemContent receives the
                        // State object st rather than the snapshot.
                        items(results.size, CityPickItemKey({ it.name }, results), CityPickItemContentType(CityPickDefaultContentType, results),
                            CityPickItemContent(results, vm, nav, st).Item)
                    }
                    else -> {
                        // These first three items (title, chips, all-cities row) occupy indexes 0
                        // to 2, which is why letterPositions starts at 3.
                        item(content = recommendedCitiesTitle)
                        item {
                            FlowRow(Modifier.padding(horizontal = rpx(28), vertical = rpx(8)), horizontalArrangement = Arrangement.spacedBy(rpx(16)),
                                verticalArrangement = Arrangement.spacedBy(rpx(16))) {
                                CityData.recommended.forEach { name ->
                                    val selected = state.selected == name
                                    Text(name, color = if (selected) Pal.paper else Pal.ink, fontSize = rpxText(26),
                                        modifier = Modifier.background(if (selected) Pal.ink else Pal.white, RoundedCornerShape(rpx(999)))
                                            .clickable { cityPickScreenChoose(vm, nav, name) }.padding(horizontal = rpx(32), vertical = rpx(12)))
                                }
                            }
                        }
                        // 「全部城市」：不按城市筛选
                        item {
                            Row(Modifier.fillMaxWidth().clickable { cityPickScreenChoose(vm, nav, "") }.padding(horizontal = rpx(28), vertical = rpx(16)),
                                content = allCitiesLabel)
                        }
                        // Each group emits one title keyed by # plus the letter, followed by its
                        // cities, matching the 1 + size step in letterPositions.
                        CityData.groups.forEach { (letter, cities) ->
                            item(key = "#$letter") { CitySectionTitle(letter.toString()) }
                            items(cities.size, CityItemKey({ (it as City).name }, cities), CityItemContentType(CityDefaultContentType, cities)) { i ->
                                with(CityItemContent(cities, vm, nav, st)) { invoke(i) }
                            }
                        }
                    }
                }
            }
            // Shown only for the grouped layout, since letterPositions counts items of that layout
            // only.
            if (grouped) {
                Column(Modifier.padding(horizontal = rpx(8)), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Each tap launches CityPickScrollToItem with the precomputed position in the
                    // composition's coroutine scope; launching is needed because the click handler
                    // is not a coroutine.
                    letterPositions.forEach { (letter, pos) ->
                        Text(letter.toString(), color = Pal.teal, fontSize = rpxText(22),
                            modifier = Modifier.clickable { scope.launch(block = CityPickScrollToItem(listState, pos)) }.padding(rpx(4)))
                    }
                }
            }
        }
    }
}

/** 选定城市（空串为不筛选）并回到上一页；未识别的城市不离开。 */
internal fun cityPickScreenChoose(vm: CityPickViewModel, nav: AppNavigator, city: String) {
    // chooseCity's boolean decides navigation: true pops back, false keeps the picker open, per
    // the doc comment for unrecognised names.
    if (vm.chooseCity(city)) nav.pop()
}

@Composable
internal fun CitySectionTitle(text: String) {
    Text(text, color = Pal.ink45, fontSize = rpxText(24),
        modifier = Modifier.fillMaxWidth().background(Pal.paper).padding(horizontal = rpx(28), vertical = rpx(10)))
}

@Composable
internal fun CityRow(name: String, selected: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().background(Pal.white).clickable(onClick = onClick).padding(horizontal = rpx(28), vertical = rpx(22)),
        verticalAlignment = Alignment.CenterVertically) {
        Text(name, color = if (selected) Pal.teal else Pal.ink, fontSize = rpxText(28), modifier = Modifier.weight(1f))
        if (selected) Text("✓", color = Pal.teal, fontSize = rpxText(26))
    }
}
