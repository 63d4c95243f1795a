/*
 * Password form with two modes. Forced mode hides the old-password row and the back arrow,
 * swallows system back, sends no old password, and on success replaces the navigation root. Normal
 * mode requires the old password and pops the screen. Validation, the busy flag and the error text
 * are local state shared by submit() and the footer.
 */
package com.pritarel.app.ui.account

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.FormFooter
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.SimpleFormRow
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import kotlinx.coroutines.launch

/** 设置新密码；forced 时须设置后才能离开（无返回，系统返回被吞掉），成功后进入起始页。 */
@Composable
fun ResetPasswordScreen(forced: Boolean) {
    val nav = ServiceLocator.navigator
    val scope = rememberCoroutineScope()
    var old by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // The empty handler consumes back presses only when forced. Otherwise the system back works as
    // usual.
    BackHandler(enabled = forced) {}

    // The first rule that fails sets the message. For example, in normal mode with both the old
    // and new password empty, only 请填写原密码 is shown. Valid input resets error to "".
    fun submit() {
        error = when {
            !forced && old.isEmpty() -> "请填写原密码"
            new.isEmpty() -> "请填写新密码"
            new != again -> "两次输入的密码不一致"
            else -> ""
        }
        // busy blocks a second request while one is still running, because a double tap would
        // otherwise launch two calls.
        if (error.isNotEmpty() || busy) return
        busy = true
        scope.launch {
            try {
                // Forced mode passes null for the old password.
                ServiceLocator.commonApi.changePassword(if (forced) null else old, new)
                AppEvents.toast("密码已修改")
                if (forced) nav.replaceRoot(ServiceLocator.homeRoute()) else nav.pop()
            } catch (e: Exception) {
                // The exception's message becomes the footer error. A null message leaves error
                // empty, so no error line appears.
                error = e.message.orEmpty()
            } finally {
                // Runs after both success and failure, so the button becomes usable again.
                busy = false
            }
        }
    }

    @Composable
    fun field(label: String, value: String, onChange: (String) -> Unit) = SimpleFormRow(label) {
        SimpleTextField(value, "请输入$label", onChange, KeyboardType.Password, modifier = Modifier.weight(1f),
            visualTransformation = PasswordVisualTransformation())
    }

    PageScaffold(title = if (forced) "设置新密码" else "修改密码", showBack = !forced) {
        if (forced) Text("为了账号安全，请先设置新密码", color = Pal.ink45, fontSize = rpxText(24), modifier = Modifier.padding(rpx(28)))
        CardBox(Modifier.padding(rpx(24))) {
            if (!forced) field("原密码", old) { old = it }
            field("新密码", new) { new = it }
            field("确认密码", again) { again = it }
        }
        FormFooter(error, if (busy) "提交中..." else "确认修改", busy) { submit() }
    }
}
