/*
 * Settings page with a card of entry rows, each pushing its route on the shared navigator, and a
 * logout button that only opens a confirm dialog. Confirming clears the session login and then
 * calls onSwitch. The dialog flag is held in remember, so it survives recomposition but not
 * leaving the screen.
 */
package com.pritarel.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.Hairline
import com.pritarel.app.ui.components.ModalConfirm
import com.pritarel.app.ui.components.OutlineButton
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/** 设置：账号、地址、反馈、指南与协议入口；退出登录后交给 onSwitch。 */
@Composable
fun SettingsCenterScreen(role: String, onSwitch: () -> Unit, onBack: () -> Unit) {
    val nav = ServiceLocator.navigator
    // Set by the logout button and reset by both dialog callbacks.
    var confirmLogout by remember { mutableStateOf(false) }
    // Rebuilt on each recomposition, so the guide route always carries the current role.
    val entries = listOf(
        "账号与安全" to Route.Account,
        "收货地址" to Route.DAddresses,
        "意见反馈" to Route.Feedback,
        "使用指南" to Route.Guide(role),
        "用户协议" to Route.Agreement("user"),
        "隐私政策" to Route.Agreement("privacy"),
    )

    PageScaffold(title = "设置", onBack = onBack) {
        CardBox(Modifier.padding(rpx(24))) {
            entries.forEachIndexed { i, (label, route) ->
                if (i > 0) Hairline()
                EntryRow(label) { nav.push(route) }
            }
        }
        Spacer(Modifier.height(rpx(24)))
        OutlineButton("退出登录", Modifier.padding(horizontal = rpx(48))) { confirmLogout = true }
    }

    // The dialog is composed outside PageScaffold's content and only while the flag is true.
    if (confirmLogout) {
        // The flag is reset before clearLogin and onSwitch, so the dialog does not reappear if
        // this screen stays composed. Dismissing leaves the session untouched.
        ModalConfirm(
            title = "退出登录",
            message = "确定退出当前账号吗？",
            confirmText = "退出",
            onConfirm = {
                confirmLogout = false
                ServiceLocator.session.clearLogin()
                onSwitch()
            },
            onDismiss = { confirmLogout = false },
        )
    }
}

/** 一行入口：左侧标签，右侧取值（缺省为 ›）；onClick 为 null 时不可点。 */
@Composable
internal fun EntryRow(label: String, value: String = "›", onClick: (() -> Unit)? = null) {
    // With onClick null, clickable is disabled and onClick?.invoke() does nothing, so such rows
    // are plain display rows. The 28-unit vertical padding scales with screen width through rpx.
    Row(Modifier.fillMaxWidth().clickable(enabled = onClick != null) { onClick?.invoke() }.padding(vertical = rpx(28))) {
        // weight(1f) takes all remaining width, which pushes the value text to the right edge.
        Text(label, color = Pal.ink, fontSize = rpxText(28), modifier = Modifier.weight(1f))
        Text(value, color = Pal.ink45, fontSize = rpxText(28))
    }
}
