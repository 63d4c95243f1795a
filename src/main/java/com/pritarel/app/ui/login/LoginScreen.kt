/*
 * Signs in with phone and password. submit validates both locally, refuses a second request while
 * one is running, and calls commonApi.login in a coroutine; on success it replaces the navigation
 * root with ServiceLocator.homeRoute(). Errors from validation or the call go into the footer's
 * error slot, and busy switches the button label. The header text is built from the brand, tagline
 * and role labels supplied by the caller.
 */
package com.pritarel.app.ui.login

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.FormFooter
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.SimpleFormRow
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily
import kotlinx.coroutines.launch

/** 登录：手机号 + 密码；成功后进入起始页。roles / brand / tagline 由各端给出。 */
@Composable
fun LoginScreen(roles: List<Pair<String, String>>, brand: String, tagline: String) {
    val nav = ServiceLocator.navigator
    val scope = rememberCoroutineScope()
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    fun submit() {
        // Phone is checked first, so with both fields empty only the phone message shows; the
        // password check uses isEmpty, so a password of spaces passes.
        error = when {
            phone.isBlank() -> "请填写手机号"
            password.isEmpty() -> "请填写密码"
            else -> ""
        }
        // Validation runs before the busy check, so a tap while busy can still update the error
        // but does not launch a second login.
        if (error.isNotEmpty() || busy) return
        busy = true
        scope.launch {
            try {
                // The phone is trimmed but the password is sent exactly as typed.
                ServiceLocator.commonApi.login(phone.trim(), password)
                nav.replaceRoot(ServiceLocator.homeRoute())
            } catch (e: Exception) {
                // An exception without a message falls back to a generic failure text.
                error = e.message.orEmpty().ifBlank { "登录失败，请重试" }
            } finally {
                busy = false
            }
        }
    }

    // The back arrow is offered only when the navigator reports a page to return to.
    PageScaffold(title = "登录", showBack = nav.canGoBack) {
        Column(Modifier.padding(rpx(48)), verticalArrangement = Arrangement.spacedBy(rpx(12))) {
            Text(brand, color = Pal.ink, fontSize = rpxText(64), fontWeight = FontWeight.SemiBold, fontFamily = serifFamily)
            Text(tagline, color = Pal.ink45, fontSize = rpxText(26))
            // Joins the second element of each pair; roles ("a","X") and ("b","Y") give "X / Y"
            // followed by the login suffix.
            Text(roles.joinToString(" / ") { it.second } + "登录", color = Pal.ink65, fontSize = rpxText(28))
        }
        CardBox(Modifier.padding(horizontal = rpx(24))) {
            SimpleFormRow("手机号") {
                SimpleTextField(phone, "请输入手机号", { phone = it }, KeyboardType.Phone, 11, Modifier.weight(1f))
            }
            SimpleFormRow("密码") {
                SimpleTextField(password, "请输入密码", { password = it }, KeyboardType.Password, modifier = Modifier.weight(1f),
                    visualTransformation = PasswordVisualTransformation())
            }
        }
        FormFooter(error, if (busy) "登录中..." else "登录", busy) { submit() }
        Row(Modifier.padding(rpx(48))) {
            Text("登录即表示同意", color = Pal.ink45, fontSize = rpxText(24))
            Text("《用户协议》", color = Pal.ink, fontSize = rpxText(24), modifier = Modifier.clickable { nav.push(Route.Agreement("user")) })
            Text("《隐私政策》", color = Pal.ink, fontSize = rpxText(24), modifier = Modifier.clickable { nav.push(Route.Agreement("privacy")) })
        }
    }
}
