/*
 * Shared layout pieces for screens: white cards, dividers, titles, centred hints,
 * label-plus-content form rows, colour-coded status tags and a signed-confirmation row. Sizes go
 * through rpx / rpxText and colours through Pal, so the pieces stay in one visual scale.
 */
package com.pritarel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import coil3.compose.AsyncImage
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.ImageLoader

/** 白色圆角卡片；外边距由 modifier 给出，title 非空时在内容上方显示。 */
@Composable
fun CardBox(modifier: Modifier = Modifier, title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes first, so its padding acts as outer margin outside the white
    // background. The rpx(28) padding sits inside the card.
    Column(
        modifier
            .fillMaxWidth()
            .background(Pal.white, RoundedCornerShape(rpx(20)))
            .padding(rpx(28)),
    ) {
        // A title uses InnerTitle with bottom spacing, so content starts below it.
        if (title != null) InnerTitle(title, withBottom = true)
        content()
    }
}

/** 1 像素分隔线。 */
@Composable
fun Hairline(modifier: Modifier = Modifier) {
    // The line is rpx(1) tall, so its thickness follows the same rpx scaling as other sizes.
    Box(modifier.fillMaxWidth().height(rpx(1)).background(Pal.ink08))
}

/** 区块标题（卡片外）。 */
@Composable
fun SectionTitle(text: String) {
    Text(
        text,
        color = Pal.ink,
        fontSize = rpxText(30),
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(horizontal = rpx(28), vertical = rpx(16)),
    )
}

/** 卡片内标题；required 加红色 *，withBottom 留出下边距。 */
@Composable
fun InnerTitle(text: String, withBottom: Boolean = false, required: Boolean = false) {
    // With withBottom false the bottom padding is zero, so the title hugs the content that
    // follows.
    Row(Modifier.padding(bottom = if (withBottom) rpx(16) else rpx(0)), verticalAlignment = Alignment.CenterVertically) {
        if (required) Text("*", color = Pal.frozenRed, fontSize = rpxText(28))
        Text(text, color = Pal.ink, fontSize = rpxText(30), fontWeight = FontWeight.SemiBold)
    }
}

/** 居中的空态 / 加载提示。 */
@Composable
fun EmptyHint(text: String) {
    Text(
        text,
        color = Pal.ink45,
        fontSize = rpxText(26),
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(horizontal = rpx(40), vertical = rpx(80)),
    )
}

/** 本端不提供的页面。 */
@Composable
fun PlaceholderScreen(title: String, message: String) {
    PageScaffold(title) { EmptyHint(message) }
}

/** 表单行：左侧标签（required 加 *），右侧内容。 */
@Composable
fun SimpleFormRow(label: String, required: Boolean = false, content: @Composable RowScope.() -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = rpx(18)), verticalAlignment = Alignment.CenterVertically) {
        // The fixed rpx(180) label width lines up the content of stacked rows in one column.
        Row(Modifier.width(rpx(180))) {
            if (required) Text("*", color = Pal.frozenRed, fontSize = rpxText(26))
            Text(label, color = Pal.ink65, fontSize = rpxText(26))
        }
        content()
    }
}

/** 状态标签：颜色按订单状态，文字由调用方给出。 */
@Composable
fun StatusTag(status: String, label: String) {
    // Maps the status to a colour. Waiting-for-payment, verification and dispatch states are
    // amber. The listed in-progress states are teal, completed is ink, and any other string,
    // including an empty one, is ink45.
    val color = when (status) {
        "pending_payment", "pending_verify", "pending_dispatch" -> Pal.amber
        "pending_shoot", "arrived", "shooting", "pending_select", "pending_retouch", "pending_review" -> Pal.teal
        "completed" -> Pal.ink
        else -> Pal.ink45
    }
    // The background is the same colour at 10% alpha. The rpx(999) corner radius rounds the tag
    // into a pill.
    Text(
        label,
        color = color,
        fontSize = rpxText(22),
        modifier = Modifier
            .background(color.copy(alpha = 0.1f), RoundedCornerShape(rpx(999)))
            .padding(horizontal = rpx(16), vertical = rpx(6)),
    )
}

/** 已签署确认书的一行：标题、签署人与时间、签名图。 */
@Composable
fun SignedConfirmationRow(title: String, signerName: String, signedAt: String, signatureImage: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = rpx(16))) {
        Text(title, color = Pal.ink, fontSize = rpxText(28), fontWeight = FontWeight.SemiBold)
        Text("签署人：$signerName  $signedAt", color = Pal.ink65, fontSize = rpxText(24), modifier = Modifier.padding(top = rpx(6)))
        // A blank signature string draws no image at all, so the row shows only the text lines.
        if (signatureImage.isNotBlank()) {
            // The model comes from ImageLoader.modelFor applied to the signature string. The fixed
            // 320 x 120 rpx box keeps rows the same height while the image loads.
            AsyncImage(
                model = ImageLoader.modelFor(signatureImage),
                contentDescription = title,
                modifier = Modifier.padding(top = rpx(10)).size(rpx(320), rpx(120)).background(Pal.ink02),
            )
        }
    }
}
