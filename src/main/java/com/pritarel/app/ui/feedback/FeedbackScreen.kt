package com.pritarel.app.ui.feedback

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import kotlinx.coroutines.launch

/** 意见反馈：填写后提交，成功后返回。 */
@Composable
fun FeedbackScreen() {
    val scope = rememberCoroutineScope()
    var text by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    PageScaffold(title = "意见反馈") {
        CardBox(Modifier.padding(rpx(24))) {
            BasicTextField(
                value = text,
                onValueChange = { text = it.take(500) },
                modifier = Modifier.fillMaxWidth().heightIn(min = rpx(240)),
                textStyle = TextStyle(color = Pal.ink, fontSize = rpxText(26)),
                cursorBrush = SolidColor(Pal.ink),
                decorationBox = { inner ->
                    Box {
                        if (text.isEmpty()) Text("请描述您遇到的问题或建议", color = Pal.ink30, fontSize = rpxText(26))
                        inner()
                    }
                },
            )
        }
        if (error.isNotEmpty()) {
            Text(error, color = Pal.danger, fontSize = rpxText(24), modifier = Modifier.padding(horizontal = rpx(48), vertical = rpx(12)))
        }
        Spacer(Modifier.height(rpx(32)))
        PrimaryButton(if (busy) "提交中..." else "提交", Modifier.padding(horizontal = rpx(48)), enabled = !busy) {
            error = if (text.isBlank()) "请填写反馈内容" else ""
            if (error.isNotEmpty()) return@PrimaryButton
            busy = true
            scope.launch {
                try {
                    ServiceLocator.commonApi.feedback(text.trim())
                    AppEvents.toast("感谢您的反馈")
                    ServiceLocator.navigator.pop()
                } catch (e: Exception) {
                    error = e.message.orEmpty()
                } finally {
                    busy = false
                }
            }
        }
    }
}
