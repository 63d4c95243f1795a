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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextDecoration
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.OutlineButton
import com.pritarel.app.ui.nav.AppNavigator
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format

@Composable
private fun ColumnScope.ShootCardContent(model: DOrderDetailViewModel, item: OrderItem, state: State<DOrderDetailViewModel.UiState>, navigator: AppNavigator) {
    CollapsibleHeader("拍摄信息", screenState(state).openMap["shoot"] ?: false) { toggleShoot(model) }

    // A missing "shoot" key in openMap counts as collapsed, both here and for the header above.
    if (screenState(state).openMap["shoot"] ?: false) {
        if (item.makeupTime.isNotBlank()) DetailRow("化妆时间", item.makeupTime)
        // Makeup-only orders have no shoot time, so this row and its appoint/change link are
        // skipped.
        if (item.serviceType != "makeup") {
            // 拍摄时间 + 改期/预约入口
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = rpx(14)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("拍摄时间", color = Pal.ink45, fontSize = rpxText(26), modifier = Modifier.width(rpx(160)), lineHeight = rpxText(39f))
                Text(
                    Format.shootTimeText(item.shootTime), color = Pal.ink, fontSize = rpxText(26), lineHeight = rpxText(39f), modifier = Modifier.weight(1f)
                )
                if (screenState(state).canAppointShoot) {
                    Spacer(Modifier.width(rpx(12)))
                    // The same action either books a first shoot appointment or changes an
                    // existing one; only the label differs.
                    ActionLink(if (screenState(state).shootApptIsChange) "修改" else "预约") { appointShoot(model) }
                }
            }
        }
        // 拍摄地点（可多个，可点击导航）
        Text("拍摄地点", color = Pal.ink45, fontSize = rpxText(26), modifier = Modifier.padding(top = rpx(14)))
        for (loc in screenState(state).shootLocations) {
            // Copied into locals so the null checks below smart-cast them to non-null for
            // navigateToLocation.
            val lat = loc.lat
            val lng = loc.lng
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = rpx(12)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The address is teal, underlined and tappable only when both coordinates are
                // present; blank text shows "-".
                Text(
                    loc.text.ifBlank { "-" }, color = if (lat != null && lng != null) Pal.teal else Pal.ink, fontSize = rpxText(26),
                    modifier = Modifier.weight(1f)
                        .then(
                            if (lat != null && lng != null) Modifier.clickable {
                                navigateToLocation(navigator, loc, lat, lng)
                            } else Modifier
                        ),
                    textDecoration = if (lat != null && lng != null) TextDecoration.Underline else null
                )
                Spacer(Modifier.width(rpx(12)))
                // This link is shown on every row, including rows without coordinates.
                ActionLink("导航") { navigateToRow(loc, navigator) }
            }
        }

        // Any status other than these three, including none, shows no tip.
        when (screenState(state).locationChangeStatus) {
            "pending" -> LocTip("更换地点申请审核中，请等待摄影店处理", Pal.amber)
            "approved" -> LocTip("更换地点申请已通过", Color(0xFF16A34A))
            "rejected" -> LocTip("更换地点申请已被拒绝", Color(0xFFEF4444))
            else -> {}
        }
        // Hidden while a request is pending, so a second change request cannot be started from
        // here.
        if (screenState(state).canApplyLocation && screenState(state).locationChangeStatus != "pending") {
            OutlineButton("申请更换地点", onClick = { requestLocationChange(model) }, modifier = Modifier.padding(top = rpx(16)))
        }

        // 选片地点（可导航）+ 注意事项
        if (screenState(state).canNavigateSelect) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = rpx(14)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("选片地点", color = Pal.ink45, fontSize = rpxText(26), modifier = Modifier.width(rpx(160)), lineHeight = rpxText(39f))
                Text(
                    text = screenState(state).selectLocationText.ifBlank { "-" }, color = Pal.teal, fontSize = rpxText(26),
                    modifier = Modifier.weight(1f).clickable { selectLocation(item) },
                    textDecoration = TextDecoration.Underline, lineHeight = rpxText(39f)
                )
                ActionLink("导航") { navigateSelect(item) }
            }
        } else {
            DetailRow("选片地点", screenState(state).selectLocationText)
        }
        // Shown only when packageInfo and its notice exist and the notice is not blank.
        screenState(state).packageInfo?.notice?.takeIf { it.isNotBlank() }?.let { DetailRow("注意事项", it) }
    }
}
