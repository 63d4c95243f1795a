/*
 * Collects AppEvents.toasts for as long as the host stays composed and shows the current message
 * in a bottom-centred Popup.
 */
package com.pritarel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Popup
import com.pritarel.app.core.AppEvents
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/** 显示 AppEvents.toast 的消息，每条约 2 秒；新消息替换正在显示的一条。自带窗口，浮在页面之上。 */
@Composable
fun ToastHost() {
    var message by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the collector starts once and is not restarted on recomposition.
    LaunchedEffect(Unit) {
        // collectLatest cancels the pending 2-second delay when a new message arrives. The new
        // text replaces the old one and the timer restarts; the earlier reset to null never runs.
        AppEvents.toasts.collectLatest {
            message = it
            delay(2000)
            message = null
        }
    }
    // When message is null nothing is emitted, which removes the Popup.
    val text = message ?: return
    // IntOffset is in pixels, unlike the rpx units used elsewhere, so the lift of 240 px above the
    // bottom edge varies with screen density.
    Popup(alignment = Alignment.BottomCenter, offset = IntOffset(0, -240)) {
        Text(
            text,
            color = Pal.paper,
            fontSize = rpxText(26),
            textAlign = TextAlign.Center,
            modifier = Modifier
                .padding(horizontal = rpx(60))
                .background(Pal.ink.copy(alpha = 0.85f), RoundedCornerShape(rpx(16)))
                .padding(horizontal = rpx(28), vertical = rpx(18)),
        )
    }
}
