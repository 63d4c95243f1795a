/*
 * Shows an order confirmation form for one store package, backed by a DStoreOrderViewModel whose
 * state flow is collected into s and redrawn on every change. The screen asks the view model to
 * load once, then shows a loading text, a not-found message with a back button, or the full form.
 * Every field edit, time-mode switch and location tap is sent to a view-model handler, and the
 * form only shows what comes back in state. Submitting passes a callback that replaces this route
 * with the order detail for the returned id.
 */
package com.pritarel.app.ui.customer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.PackageLocationDto
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.DatePickField
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.components.SimpleFormRow
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.components.TimePickField
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format

/**
 * B 门店 · 确认订单：联系信息 / 化妆时间 / 拍摄地点，只下单不付款（线下付款）。
 */
@Composable
fun DStoreOrderScreen(entryUid: Long, storeAId: Long, storeAPackageId: Long) {
    // The key includes entryUid, so each entry gets its own view model. storeAId and
    // storeAPackageId reach it only through the initializer, which runs only when no view model
    // exists yet for that key.
    val vm: DStoreOrderViewModel = viewModel(
        key = "d-store-order-$entryUid",
        initializer = { DStoreOrderViewModel(storeAId, storeAPackageId) },
    )
    val s by vm.state.collectAsState()
    val navigator = ServiceLocator.navigator
    // The Unit key makes load run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }

    PageScaffold(title = "确认订单", showBack = true, onBack = { navigator.pop() }) {
        val p = s.pkg
        // loading is checked before the null package, so a package that is still missing while
        // loading shows the loading text rather than the not-found message.
        when {
            s.loading -> Box(Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 160.rpx())) {
                Text("加载中...", color = Pal.ink35, fontSize = 26.rpxText(), modifier = Modifier.align(Alignment.Center))
            }
            // p is a local val, so the else branch can use it as non-null without further checks.
            p == null -> Box(Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 120.rpx())) {
                Column(modifier = Modifier.align(Alignment.Center)) {
                    Text("套餐不存在或已下架", color = Pal.ink45, fontSize = 28.rpxText(), modifier = Modifier.align(Alignment.CenterHorizontally))
                    Spacer(Modifier.height(24.rpx()))
                    PrimaryButton("返回", modifier = Modifier.align(Alignment.CenterHorizontally).width(280.rpx()), onClick = { navigator.pop() })
                }
            }
            else -> {
                // ===== 套餐信息 =====
                CardBox(Modifier.padding(horizontal = 24.rpx(), vertical = 24.rpx())) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RemoteImage(p.cover, 140.rpx())
                        Spacer(Modifier.width(20.rpx()))
                        Column(Modifier.weight(1f)) {
                            Text(p.name, color = Pal.ink, fontSize = 30.rpxText(), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // The includes line and its spacer are skipped entirely when the text
                            // is blank, so the price moves up under the name.
                            if (p.includes.isNotBlank()) {
                                Spacer(Modifier.height(8.rpx()))
                                Text(p.includes, color = Pal.ink45, fontSize = 24.rpxText(), maxLines = 2, overflow = TextOverflow.Ellipsis)
                            }
                            Spacer(Modifier.height(8.rpx()))
                            Text(Format.formatMoney(p.price), color = Pal.ink, fontSize = 32.rpxText(), fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
                // ===== 联系信息 =====
                CardBox(Modifier.padding(horizontal = 24.rpx(), vertical = 12.rpx()), null) {
                    SimpleFormRow("姓名", required = true) { SimpleTextField(s.customerName, "请填写您的姓名", { vm.onName(it) }, modifier = Modifier.weight(1f)) }
                    SimpleFormRow("备用手机号", required = true) { SimpleTextField(s.customerBackupPhone, "方便摄影师与您联系", { vm.onBackupPhone(it) }, KeyboardType.Phone, modifier = Modifier.weight(1f)) }
                    SimpleFormRow("微信号") { SimpleTextField(s.customerWechat, "选填，方便摄影师联系您", { vm.onWechat(it) }, modifier = Modifier.weight(1f)) }
                    // 化妆时间模式（协商 / 指定）+ 日期 + 时间
                    SimpleFormRow("化妆时间") {
                        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                            SegmentedMini(listOf("negotiate" to "化妆师商议", "specific" to "指定时间"), s.shootTimeMode) { vm.onTimeMode(it) }
                        }
                    }
                    // The placeholder reads optional in negotiate mode and asks for a date
                    // otherwise. Today's date string is passed as the picker's fourth argument.
                    SimpleFormRow("化妆日期") { DatePickField(s.shootDate, if (s.shootTimeMode == "negotiate") "选填" else "请选择日期", { vm.onDate(it) }, Format.todayStr()) }
                    if (s.shootTimeMode == "specific") {
                        SimpleFormRow("具体时间") {
                            // The current time is passed only when the chosen date equals
                            // Format.todayStr() exactly, so both must use the same string form.
                            // Any other date, or no date, gives an empty string.
                            val minClock = if (s.shootDate == Format.todayStr()) Format.nowHHmm() else ""
                            TimePickField(s.shootClock, "请选择时间", { vm.onClock(it) }, minClock)
                        }
                    }
                    // 拍摄时间（仅 serviceType 为空或 "both" 时显示）
                    val st = s.pkg?.serviceType ?: ""
                    // A blank serviceType counts the same as "both". A null package is also
                    // treated as blank, though this branch only runs when the package is non-null.
                    if (st.isEmpty() || st == "both") {
                        // The row's content is a fixed hint that reads no state.
                        SimpleFormRow("拍摄时间", content = ComposableSingletonsDStoreOrderScreen.shootTimeHintLambda)
                    }
                }
                // ===== 拍摄地点 =====
                if (s.pkgLocations.isNotEmpty()) {
                    // This card appears only when the package has at least one location. Otherwise
                    // a fixed hint card is shown instead.
                    CardBox(Modifier.padding(horizontal = 24.rpx(), vertical = 12.rpx())) {
                        // The limit is added to the title only above one. For example, a
                        // locationLimit of 3 gives the title plus "（最多选 3 个）", while 1 or 0 leaves
                        // the plain title.
                        InnerTitle("拍摄地点" + if (s.locationLimit > 1) "（最多选 ${s.locationLimit} 个）" else "", required = true)
                        s.pkgLocations.forEachIndexed { i, loc: PackageLocationDto ->
                            val selected = i in s.selectedIndexes
                            // Tapping anywhere on the row toggles by list index, so
                            // selectedIndexes is only valid against the current order of
                            // pkgLocations.
                            Row(
                                modifier = Modifier.fillMaxWidth()
                                    .clickable(onClick = { vm.toggleLoc(i) })
                                    .padding(vertical = 18.rpx()),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // A rounded square acting as a checkbox: it is filled with a tick
                                // when selected and outlined when not.
                                Box(
                                    modifier = Modifier
                                        .size(36.rpx())
                                        .background(if (selected) Pal.ink else Pal.white, RoundedCornerShape(8.rpx()))
                                        .border(2.rpx(), if (selected) Pal.ink else Pal.ink14, RoundedCornerShape(8.rpx())),
                                    contentAlignment = Alignment.Center,
                                ) { if (selected) Text("✓", color = Pal.paper, fontSize = 24.rpxText()) }
                                Spacer(Modifier.width(16.rpx()))
                                // The address is shown when the location name is blank.
                                Text(loc.name.ifBlank { loc.address }, color = Pal.ink, fontSize = 28.rpxText())
                            }
                        }
                    }
                } else {
                    // 无可选地点
                    CardBox(Modifier.padding(horizontal = 24.rpx(), vertical = 12.rpx()), content = ComposableSingletonsDStoreOrderScreen.noLocationHintLambda)
                }
                // ===== 提交按钮 + 提示 =====
                Box(Modifier.padding(horizontal = 24.rpx(), vertical = 32.rpx())) {
                    // While submitting, the button is disabled and its label changes, which blocks
                    // a second submit until the view model clears the flag.
                    PrimaryButton(
                        text = if (s.submitting) "提交中..." else "提交订单（线下付款）",
                        enabled = !s.submitting,
                        onClick = { vm.submit { orderId -> navigator.replace(Route.DOrderDetail(orderId)) } },
                    )
                }
                // A static note below the button about offline payment.
                Text(
                    "线上下单、线下付款，由门店确认收款后安排拍摄；已付款无需重复付款",
                    color = Pal.ink45, fontSize = 24.rpxText(),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 48.rpx()).padding(bottom = 48.rpx()),
                )
            }
        }
    }
}

/**
 * A segmented control where each pair is a value and its label, and every segment gets an equal
 * share of the width. If selected matches no value, no segment is highlighted.
 */
@Composable
private fun SegmentedMini(list: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    // The very large corner radius rounds the track and each segment into pill shapes whatever
    // their height.
    Row(Modifier.fillMaxWidth().background(Pal.white, RoundedCornerShape(999.rpx())).padding(6.rpx())) {
        list.forEach { (v, label) ->
            val sel = v == selected
            Box(
                modifier = Modifier.weight(1f)
                    .background(if (sel) Pal.ink else Color.Transparent, RoundedCornerShape(999.rpx()))
                    .clickable(onClick = { if (!sel) onSelect(v) })
                    .padding(vertical = 12.rpx()),
                contentAlignment = Alignment.Center,
            ) {
                // Labels are limited to one line so that segments of equal width keep the same
                // height.
                Text(label, color = if (sel) Pal.paper else Pal.ink65, fontSize = 24.rpxText(), maxLines = 1)
            }
        }
    }
}
