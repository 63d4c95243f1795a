package com.pritarel.app.ui.customer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format

// 订单卡片内容：妆造店、摄影店、套餐与金额信息
@Composable
private fun ColumnScope.OrderCardContent(
    item: OrderItem,
    state: State<DOrderDetailViewModel.UiState>,
    model: DOrderDetailViewModel,
) {
    val uiState = state.value
    InnerTitle("基本信息")
    val storeA = uiState.storeA
    // Without storeA the whole makeup-store block is skipped, while the photo-store row below
    // still renders.
    if (storeA != null) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 14.rpx()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("妆造店", modifier = Modifier.width(160.rpx()), fontSize = 26.rpxText(), color = Pal.Ink45)
            // A blank name shows the fallback text, so the tap target never renders empty.
            Text(
                text = "${storeA.name.ifBlank { "查看店铺" }} ›",
                modifier = Modifier.weight(1f).padding(end = 12.rpx()).clickable { model.enterStoreA() },
                fontSize = 26.rpxText(), color = Pal.Ink, textDecoration = TextDecoration.Underline,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // 位置名为空时退回到地址
        val address = listOf(storeA.locationName, storeA.address)
            .firstOrNull { it.isNotBlank() }
        // address is null only when both locationName and address are blank, and then the row is
        // left out.
        if (address != null) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 14.rpx()),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "妆造店位置", modifier = Modifier.width(160.rpx()), fontSize = 26.rpxText(),
                    lineHeight = 39f.rpxText(), color = Pal.Ink45,
                )
                // canNav sets the colour, underline and click of the address, and whether the
                // extra link shows; both the address and the link start the same navigation.
                val canNav = uiState.canNavigateStoreA
                Text(
                    text = address,
                    modifier = Modifier
                        .weight(1f)
                        .then(if (canNav) Modifier.clickable { model.navigateToStoreA() } else Modifier),
                    fontSize = 26.rpxText(), lineHeight = 39f.rpxText(),
                    color = if (canNav) Pal.Teal else Pal.Ink,
                    textDecoration = if (canNav) TextDecoration.Underline else null,
                )
                if (canNav) {
                    Spacer(Modifier.width(8.rpx()))
                    ActionLink("导航") { model.navigateToStoreA() }
                }
            }
        }
    }
    // 有摄影店信息时可点击进入店铺主页
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 14.rpx()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("摄影店", modifier = Modifier.width(160.rpx()), fontSize = 26.rpxText(), color = Pal.Ink45)
        val photoStore = uiState.storeB
        // The name falls back to the order's storeBName when storeB is missing or its name is
        // blank, so this row always shows, but it is only clickable once storeB is present.
        val photoStoreName = photoStore?.name?.takeIf { it.isNotBlank() } ?: item.storeBName
        Text(
            text = "$photoStoreName ›",
            modifier = Modifier
                .weight(1f)
                .then(
                    if (photoStore != null) Modifier.clickable { model.openStoreBHome(photoStore.id) }
                    else Modifier
                ),
            fontSize = 26.rpxText(), color = Pal.Ink,
            textDecoration = TextDecoration.Underline,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
    DetailRow("套餐", item.packageName)
    // 套餐内容优先用订单快照 packageItemName，空时才用 packageInfo?.includes
    DetailRow("套餐内容", item.packageItemName.takeIf { it.isNotBlank() } ?: uiState.packageInfo?.includes.orEmpty())
    // Blank durations count as absent, so no empty row appears.
    val duration = uiState.packageInfo?.duration?.takeIf { it.isNotBlank() }
    if (duration != null) DetailRow("时长", duration)
    if (item.remark.isNotBlank()) DetailRow("备注", item.remark)
    // Exact, case-sensitive match on the status string; any other value shows no note.
    if (item.status == "completed") {
        Text("订单已完成，感谢您的信任", modifier = Modifier.padding(top = 10.rpx()), fontSize = 22.rpxText(), color = Pal.Ink45)
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 14.rpx()),
    ) {
        Text("金额", modifier = Modifier.width(160.rpx()), fontSize = 26.rpxText(), color = Pal.Ink45)
        Text(Format.formatMoney(item.amount), fontSize = 30.rpxText(), fontWeight = FontWeight.SemiBold, color = Pal.Amber, modifier = Modifier.weight(1f))
    }
}
