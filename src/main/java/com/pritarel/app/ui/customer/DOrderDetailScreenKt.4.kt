package com.pritarel.app.ui.customer

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.nav.AppNavigator
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

private fun toggleShootCard(model: DOrderDetailViewModel) { model.toggleCard("shoot") }

private fun openShootAppt(model: DOrderDetailViewModel) { model.openShootAppt() }

// Falls back to the address, then to a generic label, when the location has no name.
private fun pushLocationPreview(
    navigator: AppNavigator,
    row: DOrderDetailViewModel.LocRow,
    lat: Double,
    lng: Double
) {
    navigator.push(Route.LocationPreview(
        row.name.ifBlank { row.address.ifBlank { "拍摄地点" } },
        lat,
        lng
    ))
}

private fun navigateToLocation(row: DOrderDetailViewModel.LocRow, navigator: AppNavigator) {
    val lat = row.lat
    val lng = row.lng
    // Both coordinates are needed; if either is null, a note is shown instead of opening the
    // preview.
    if (lat != null && lng != null) {
        pushLocationPreview(navigator, row, lat, lng)
    } else {
        AppNote("该地点无坐标，无法导航")
    }
}

private fun openLocApply(model: DOrderDetailViewModel) { model.openLocApply() }

private fun openSelectLocation(item: OrderItem) { navToJsonLocation(item.selectLocation,"选片地点") }

private fun openSelectLocationFromAction(item: OrderItem) { navToJsonLocation(item.selectLocation, "选片地点") }

// Expanded unless the user has collapsed it.
@Composable
private fun ColumnScope.ServicesCardContent(
    model: DOrderDetailViewModel,
    state: State<DOrderDetailViewModel.UiState>,
    context: Context
) {
    // remember(model) keeps the same toggle lambda across recompositions until the model changes.
    CollapsibleHeader(
        "订单客服",
        state.value.openMap["services"] ?: true,
        remember(model) { { model.toggleCard("services") } }
    )
    // The same default must be used here and in the header above, so an absent key means expanded
    // in both places.
    if (state.value.openMap["services"] ?: true) {
        state.value.services.forEach { dto ->
            val role = if (dto.role == "A") "妆造店" else "摄影店"
            Text(
                "$role · ${dto.name}",
                modifier = Modifier.padding(top = rpx(14)),
                color = Pal.ink,
                fontSize = rpxText(26),
                fontWeight = FontWeight.SemiBold
            )
            // A blank WeChat ID still gets a row, showing "未设置" with an empty action label.
            ContactRow(
                "客服微信",
                dto.wechat.ifBlank { "未设置" },
                if (dto.wechat.isBlank()) "" else "复制",
            ) { copyText(context, dto.wechat, "${role}客服微信已复制") }
            // The phone row appears only when a number is present, unlike the WeChat row.
            if (!dto.phone.isBlank()) {
                ContactRow("联系电话", dto.phone, "拨打") { dial(context, dto.phone) }
            }
        }
    }
}

// Collapsed unless the user has expanded it.
@Composable
private fun ColumnScope.SupplyCardContent(
    model: DOrderDetailViewModel,
    orderId: Long,
    state: State<DOrderDetailViewModel.UiState>
) {
    CollapsibleHeader(
        "信息补充",
        state.value.openMap["supply"] ?: false,
        remember(model) { { model.toggleCard("supply") } }
    )
    // An absent key means collapsed, matching the header's default above; the two defaults must
    // stay in step.
    if (state.value.openMap["supply"] ?: false) {
        Text(
            "补充您的微信号和备用手机号，方便摄影店与您联系",
            modifier = Modifier.padding(bottom = rpx(8)),
            color = Pal.ink45,
            fontSize = rpxText(24)
        )
        FieldRow(
            label = "微信号",
            value = state.value.contactWechat,
            placeholder = "请输入微信号",
            keyboardType = KeyboardType.Text,
            onValueChange = remember(model) { { model.setContactWechat(it) } }
        )
        FieldRow(
            label = "备用手机号",
            value = state.value.contactBackupPhone,
            placeholder = "请输入备用手机号",
            keyboardType = KeyboardType.Number,
            onValueChange = remember(model) { { model.setContactBackupPhone(it) } }
        )
        // The button is disabled while a save is running, so repeated taps cannot start
        // overlapping saves. The click lambda is keyed on orderId as well as model, so a new order
        // gets a new callback.
        PrimaryButton(
            text = if (state.value.savingContact) "保存中..." else "保存",
            modifier = Modifier.padding(top = rpx(20)),
            enabled = !state.value.savingContact,
            onClick = remember(model, orderId) { { model.saveContact(orderId) } }
        )
    }
}
