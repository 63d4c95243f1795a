/*
 * Renders a back-navigable list of delivery addresses with a per-card delete action and an add
 * button that opens a bottom-sheet form. DAddressesViewModel owns all data. The screen collects
 * its state flow to draw the page and starts loading once. Every action (delete, opening or
 * closing the sheet, field edits, save) is sent back to the view model, and the screen redraws
 * from the state it publishes.
 */
package com.pritarel.app.ui.customer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.BottomSheet
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.SheetFooter
import com.pritarel.app.ui.components.SimpleFormRow
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

@Composable
fun DAddressesScreen(entryUid: Long) {
    // The key includes entryUid, so each entry gets its own view model instance in the same store;
    // the factory builds it with no arguments.
    val vm: DAddressesViewModel = viewModel(
        key = "d-addresses-$entryUid",
        factory = viewModelFactory { initializer { DAddressesViewModel() } },
    )
    val state by vm.state.collectAsState()
    // The Unit key makes load run once each time this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }

    PageScaffold(title = "收货地址", showBack = true, onBack = { ServiceLocator.navigator.pop() }, scrollable = false) {
        // The loading hint appears only when nothing is loaded yet, so a reload with existing
        // items keeps the list on screen.
        if (state.loading && state.list.isEmpty()) {
            EmptyHint("加载中...")
        } else if (state.list.isEmpty()) {
            EmptyHint("暂无收货地址\n点击下方按钮新增")
        } else {
            LazyColumn(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(rpx(16))) {
                // Items are addressed by index with no stable key, so Compose tracks each card by
                // its position in the list.
                items(state.list.size) { idx ->
                    val address = state.list[idx]
                    CardBox(Modifier.padding(horizontal = rpx(24))) {
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                                    Text(address.name, color = Pal.ink, fontSize = rpxText(30), fontWeight = FontWeight.SemiBold)
                                    Spacer(Modifier.width(rpx(16)))
                                    Text(address.phone, color = Pal.ink45, fontSize = rpxText(26))
                                }
                                Spacer(Modifier.height(rpx(8)))
                                // A blank region is dropped rather than leaving a leading space;
                                // region "" with detail "Room 5" shows "Room 5", otherwise the two
                                // are joined by one space.
                                val line = if (address.region.isNotBlank()) "${address.region} ${address.detail}" else address.detail
                                Text(line, color = Pal.ink55, fontSize = rpxText(26), lineHeight = rpxText(38),
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 2)
                            }
                            Spacer(Modifier.width(rpx(16)))
                            // Clicks are enabled only while deletingId is 0L, so this UI starts at
                            // most one delete at a time; only the card whose id matches deletingId
                            // shows the in-progress label.
                            Text(
                                if (state.deletingId == address.id) "删除中…" else "删除",
                                color = Pal.danger, fontSize = rpxText(24),
                                modifier = Modifier.clickable(enabled = state.deletingId == 0L) { vm.delete(address.id) },
                            )
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(rpx(24)))
        Box(Modifier.padding(horizontal = rpx(24))) {
            // The button is disabled with a limit message once the list holds 10 or more entries;
            // at 9 it still reads as the add action.
            val btnText = if ((state.list.size) >= 10) "最多 10 条，请先删除旧地址" else "＋ 新增收货地址"
            val btnEnabled = (state.list.size) < 10
            PrimaryButton(
                text = btnText,
                enabled = btnEnabled,
                onClick = { vm.openAdd() },
            )
        }
    }

    // The sheet is composed only while showAdd is true, so closing it removes it from composition
    // entirely.
    if (state.showAdd) {
        AddressAddSheet(vm)
    }
}

@Composable
private fun AddressAddSheet(vm: DAddressesViewModel) {
    val state = vm.state.value
    // Both the sheet's own close action and the Cancel button go through closeAdd, leaving the
    // view model to decide what happens to the form state.
    BottomSheet(
        title = "新增收货地址",
        onClose = { vm.closeAdd() },
        footer = {
            val btnText = if (state.saving) "保存中..." else "保存"
            SheetFooter(
                leftLabel = "取消",
                rightLabel = btnText,
                onLeft = { vm.closeAdd() },
                onRight = { vm.save() },
                rightEnabled = !state.saving,
            )
        },
    ) {
        SimpleFormRow(label = "收货人") {
            // Each field shows the state value and sends edits to the view model, so typed text
            // appears only after the view model updates its state.
            SimpleTextField(state.formName, "请填写收货人姓名", { vm.onFormName(it) }, modifier = Modifier.weight(1f))
        }
        SimpleFormRow(label = "手机号") {
            SimpleTextField(state.formPhone, "请填写手机号", { vm.onFormPhone(it) },
                KeyboardType.Phone, 11, modifier = Modifier.weight(1f))
        }
        SimpleFormRow(label = "所在地区") {
            SimpleTextField(state.formRegion, "选填，如：湖南省长沙市岳麓区", { vm.onFormRegion(it) }, modifier = Modifier.weight(1f))
        }
        SimpleFormRow(label = "详细地址") {
            SimpleTextField(state.formDetail, "街道、楼牌号等", { vm.onFormDetail(it) }, modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(rpx(16)))
    }
}
