/*
 * Two pill-shaped, full-width buttons, a filled one and an outlined one, and a form footer that
 * stacks an optional error line above the filled button.
 */
package com.pritarel.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/** 主按钮：默认占满宽度，调用方用 width 收窄。 */
@Composable
fun PrimaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // fillMaxWidth is appended after the caller's modifier. A width or weight the caller sets
    // earlier therefore still limits the button, and fill only applies within it.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        shape = RoundedCornerShape(rpx(999)),
        colors = ButtonDefaults.buttonColors(
            containerColor = Pal.ink, contentColor = Pal.paper,
            disabledContainerColor = Pal.ink30, disabledContentColor = Pal.paper,
        ),
    ) {
        Text(text, fontSize = rpxText(28), fontWeight = FontWeight.SemiBold)
    }
}

/** 描边按钮。 */
@Composable
fun OutlineButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Unlike PrimaryButton, this button has no enabled parameter and is always clickable.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(rpx(999)),
        border = BorderStroke(rpx(2), Pal.ink),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Pal.ink),
    ) {
        Text(text, fontSize = rpxText(28))
    }
}

/** 表单底部：有错误时的提示文字，然后是主按钮（busy 时不可点）。 */
@Composable
fun FormFooter(error: String, text: String, busy: Boolean, onClick: () -> Unit) {
    // An empty error adds no text row, so the button moves down when an error appears.
    if (error.isNotEmpty()) {
        Text(error, color = Pal.danger, fontSize = rpxText(24), modifier = Modifier.padding(horizontal = rpx(48), vertical = rpx(12)))
    }
    Spacer(Modifier.height(rpx(32)))
    // Being busy disables the button, so onClick cannot fire again until the caller clears busy.
    PrimaryButton(text, Modifier.padding(horizontal = rpx(48)), enabled = !busy, onClick = onClick)
}
