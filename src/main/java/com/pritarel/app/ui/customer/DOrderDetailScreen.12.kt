package com.pritarel.app.ui.customer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

// ---- 详情行 ----

@Composable
private fun DetailRow(label: String, value: String) {
    // Top alignment keeps the label on the first line when a long value wraps, and the fixed label
    // width lines values up across rows.
    Row(Modifier.fillMaxWidth().padding(top = rpx(14)), verticalAlignment = Alignment.Top) {
        Text(label, Modifier.width(rpx(160)), color = Pal.Ink45, fontSize = rpxText(26), lineHeight = rpxText(39f))
        Text(value.ifBlank { "-" }, Modifier.weight(1f), color = Pal.Ink, fontSize = rpxText(26), lineHeight = rpxText(39f))
    }
}

@Composable
private fun ContactRow(label: String, value: String, actionText: String, onAction: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(top = rpx(14)), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.width(rpx(160)), color = Pal.Ink45, fontSize = rpxText(26))
        Text(value.ifBlank { "-" }, Modifier.weight(1f), color = Pal.Ink, fontSize = rpxText(26))
        // The action appears only when both the value and its action text are non-blank, so a "-"
        // placeholder never gets a tappable link.
        if (value.isNotBlank() && actionText.isNotBlank()) {
            Spacer(Modifier.width(rpx(12)))
            ActionLink(actionText, onAction)
        }
    }
}

@Composable
private fun ActionLink(text: String, onClick: () -> Unit) {
    Text(
        "$text ›",
        Modifier.clickable(role = Role.Button) { onClick() }.padding(horizontal = rpx(8), vertical = rpx(4)),
        color = Pal.Teal,
        fontSize = rpxText(24),
    )
}

@Composable
private fun LocTip(text: String, color: Color) {
    Text(text, Modifier.padding(top = rpx(14)), color = color, fontSize = rpxText(24))
}
