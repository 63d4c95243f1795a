package com.pritarel.app.ui.customer.city

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpxText

/**
 * Each label is a top-level val, so one lambda instance is created once and reused on every call.
 * RowScope receivers fit row-shaped content slots such as button content.
 */
internal val agreeAndLocateLabel: @Composable RowScope.() -> Unit = {
    Text("同意并定位", color = Pal.ink)
}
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
