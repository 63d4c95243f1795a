/*
 * Account page that shows the login phone number and offers a non-forced password change.
 */
package com.pritarel.app.ui.account

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.core.asStringOrEmpty
import com.pritarel.app.core.fieldOrNull
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.Hairline
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.settings.EntryRow
import com.pritarel.app.ui.theme.rpx

/** 账号与安全：登录手机号，修改密码。 */
@Composable
fun AccountScreen() {
    // Takes the "phone" field from the session user. If that is missing or empty, it falls back to
    // the phone held by tokenStore, and then to an empty string.
    val phone = ServiceLocator.session.state.value.user.fieldOrNull("phone").asStringOrEmpty()
        .ifEmpty { ServiceLocator.tokenStore.phone.orEmpty() }
    PageScaffold(title = "账号与安全") {
        CardBox(Modifier.padding(rpx(24))) {
            // An empty phone after both fallbacks is shown as 未登录.
            EntryRow("手机号", phone.ifEmpty { "未登录" })
            Hairline()
            // force = false makes the reset screen ask for the old password and pop back when it
            // succeeds.
            EntryRow("修改密码") { ServiceLocator.navigator.push(Route.ResetPassword(force = false)) }
        }
    }
}
