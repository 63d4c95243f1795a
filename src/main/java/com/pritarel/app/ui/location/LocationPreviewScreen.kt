/*
 * Shows a place name and its coordinates. The navigate button builds a geo URI and hands it to
 * whatever app handles ACTION_VIEW; when no app can, the place and coordinates go to the clipboard
 * with a toast.
 */
package com.pritarel.app.ui.location

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.pritarel.app.core.AppEvents
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/** 地点预览：名称与坐标；导航交给地图应用，没有地图应用时复制地点与坐标。 */
@Composable
fun LocationPreviewScreen(name: String, lat: Double, lng: Double) {
    val context = LocalContext.current
    PageScaffold(title = "位置") {
        CardBox(Modifier.padding(rpx(24))) {
            Text(name.ifBlank { "目的地" }, color = Pal.ink, fontSize = rpxText(32), fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(rpx(12)))
            Text("坐标：$lat, $lng", color = Pal.ink55, fontSize = rpxText(26))
        }
        Spacer(Modifier.height(rpx(24)))
        PrimaryButton("导航前往", Modifier.padding(horizontal = rpx(48))) { navigate(context, name, lat, lng) }
    }
}

private fun navigate(context: Context, name: String, lat: Double, lng: Double) {
    // The name is URI-encoded for the label in parentheses; with name "A B", lat 1.5 and lng 2.5
    // the URI is geo:1.5,2.5?q=1.5,2.5(A%20B).
    val uri = Uri.parse("geo:$lat,$lng?q=$lat,$lng(${Uri.encode(name)})")
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    } catch (_: ActivityNotFoundException) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied text is the name, a space, then lat,lng, so a blank name still leaves the
        // coordinates.
        clipboard.setPrimaryClip(ClipData.newPlainText("location", "$name $lat,$lng"))
        AppEvents.toast("未找到地图应用，已复制地点与坐标")
    }
}
