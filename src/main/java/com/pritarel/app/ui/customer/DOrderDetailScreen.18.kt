package com.pritarel.app.ui.customer

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.core.asDoubleOrZero
import com.pritarel.app.core.asStringOrEmpty
import com.pritarel.app.core.fieldOrNull
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import kotlinx.serialization.json.JsonNull

// This file holds part of the DOrderDetailScreen top-level declarations: phone dialing,
// clipboard copying, location navigation, a collapsible section header and a title lookup.

// ── 字段/动作 helper ────────────────────

private fun dial(context: android.content.Context, phone: String) {
  if (phone.isBlank()) { AppNote("暂无联系电话"); return }
  // startActivity throws when no app handles ACTION_DIAL, which shows the failure toast instead of
  // crashing. ACTION_DIAL only opens the dialer and needs no call permission.
  runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) }
    .onFailure { AppNote("无法打开拨号界面") }
}

// 复制文本到剪贴板,成功后按调用方给的文本 toast。
fun copyText(context: Context, text: String, toast: String) {
  if (text.isBlank()) { AppNote("暂无可复制内容"); return }
  // If the clipboard service is unavailable, this returns without any toast.
  val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
  cm.setPrimaryClip(ClipData.newPlainText("pritarel", text))
  AppNote(toast)
}

private fun navToJsonLocation(loc: kotlinx.serialization.json.JsonElement, fallbackName: String) {
  // Any loc that is not a JSON object leaves o null.
  val o = loc as? kotlinx.serialization.json.JsonObject
  // A blank name falls back to fallbackName.
  val name = o.fieldOrNull("name").asStringOrEmpty().ifBlank { fallbackName }
  val lat = o.fieldOrNull("lat")
  val lng = o.fieldOrNull("lng")
  // A missing or JSON-null coordinate stops here with a toast, so only present values reach
  // asDoubleOrZero.
  if (lat == null || lat is JsonNull || lng == null || lng is JsonNull) {
    AppNote("该地点无坐标，无法导航")
    return
  }
  ServiceLocator.navigator.push(Route.LocationPreview(name, lat.asDoubleOrZero(), lng.asDoubleOrZero()))
}

private fun AppNote(msg: String) = AppEvents.toast(msg)

// ── 可收合 section 标题 ─────────────────────────
/**
 * 可收合段标题:全宽可点切换 open,左侧 InnerTitle,右侧 ▲/▼ 收合指示。
 */
@Composable
private fun CollapsibleHeader(title: String, open: Boolean, onToggle: () -> Unit) {
  Row(
    Modifier
      .fillMaxWidth()
      .clickable(
        onClickLabel = if (open) "收起$title" else "展开$title",
        role = Role.Button,
        onClick = remember(onToggle) { { onToggle() } },
      )
      .heightIn(min = 48.dp)
      .semantics { stateDescription = if (open) "已展开" else "已收起" }
      .padding(bottom = rpx(8)),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    InnerTitle(title)
    Text(if (open) "▲" else "▼", color = Pal.ink30, fontSize = rpxText(24))
  }
}

/**
 * Any step not listed gets the generic title.
 */
private fun confirmTitleOf(step: String): String = when (step) {
  "confirm_makeup" -> "化妆完成确认书"
  "confirm_select" -> "选片完成确认书"
  "confirm_retouch" -> "精修确认书"
  "confirm_complete" -> "拍摄完成确认书"
  else -> "服务确认书"
}
