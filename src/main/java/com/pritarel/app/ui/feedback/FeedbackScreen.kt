/*
 * Collects feedback text in a 500-character field, rejects blank input locally, then submits the
 * trimmed text in a coroutine. On success it shows a thank-you toast and pops the screen, while a
 * thrown exception puts its message into the footer's error slot.
 */
package com.pritarel.app.ui.feedback

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.FormFooter
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.theme.rpx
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
            SimpleTextField(text, "请描述您遇到的问题或建议", { text = it }, maxLength = 500,
                modifier = Modifier.fillMaxWidth().heightIn(min = rpx(240)), singleLine = false)
        }
        FormFooter(error, if (busy) "提交中..." else "提交", busy) {
            // Each submit first resets or sets error, so a stale message clears once the text is
            // valid.
            error = if (text.isBlank()) "请填写反馈内容" else ""
            if (error.isNotEmpty()) return@FormFooter
            busy = true
            scope.launch {
                try {
                    // Only the trimmed text is sent; the field itself keeps any leading and
                    // trailing spaces.
                    ServiceLocator.commonApi.feedback(text.trim())
                    AppEvents.toast("感谢您的反馈")
                    ServiceLocator.navigator.pop()
                } catch (e: Exception) {
                    error = e.message.orEmpty()
                } finally {
                    // Runs on success and failure alike, so the busy label and flag do not stay
                    // set after the request ends.
                    busy = false
                }
            }
        }
    }
}
