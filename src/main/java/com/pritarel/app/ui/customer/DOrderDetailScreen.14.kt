package com.pritarel.app.ui.customer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

// This file holds one part of the DOrderDetailScreen top-level declarations: the
// expandable review row, which draws the target label, per-dimension star rows,
// the review text, its images and the merchant reply. Other parts hold the rest.
// Members used here, declared in other parts:
//   @Composable private fun StarRow(stars: Int, size: TextUnit)

@Composable
private fun ReviewExpandItem(display: DOrderDetailViewModel.ReviewDisplay, onPreview: (String) -> Unit) {
    val row = display
    // Each nesting level adds rpx(24) of start indent: level 0 has none, level 2 gets rpx(48).
    Column(
        // Nested reviews are indented by their level.
        modifier = Modifier.fillMaxWidth()
            .padding(start = rpx(24) * row.level, top = rpx(20)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text(text = row.targetLabel, color = Pal.ink, fontSize = rpxText(26), fontWeight = FontWeight.SemiBold)
            // A blank target name drops both the name and its rpx(12) gap, so the label stands
            // alone.
            if (row.targetName.isNotBlank()) {
                Spacer(Modifier.width(rpx(12)))
                Text(text = row.targetName, color = Pal.ink45, fontSize = rpxText(24))
            }
            // The weighted spacer takes the leftover width, pushing the stars to the end of the
            // row.
            Spacer(Modifier.weight(1f))
            // The overall stars use size 22, a notch above the per-dimension rows at size 20.
            StarRow(row.stars, rpxText(22))
        }
        // One star row per rated dimension.
        row.dims.forEach { (label, v) ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = rpx(10)),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = label, color = Pal.ink45, fontSize = rpxText(24))
                Spacer(Modifier.weight(1f))
                StarRow(v, rpxText(20))
            }
        }
        // Whitespace-only content counts as blank and is skipped, so no empty padded line appears.
        if (row.content.isNotBlank()) {
            Text(
                text = row.content, color = Pal.ink68, fontSize = rpxText(24), lineHeight = rpxText(38f),
                modifier = Modifier.padding(top = rpx(10))
            )
        }
        if (row.images.isNotEmpty()) {
            Row(
                modifier = Modifier.padding(top = rpx(10)),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
            ) {
                row.images.forEach { url ->
                    RemoteImage(
                        url, rpx(140), Modifier.padding(end = rpx(12)).clickable { onPreview(url) }
                    )
                }
            }
        }
        // 商家回复 rendered as a sub-block under the customer content.
        if (row.reply.isNotBlank()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = rpx(10))
                    .background(Pal.ink02, RoundedCornerShape(rpx(12)))
                    .padding(horizontal = rpx(20), vertical = rpx(16)),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
            ) {
                Text(text = "商家回复", color = Pal.ink45, fontSize = rpxText(22))
                Spacer(Modifier.height(rpx(6)))
                Text(text = row.reply, color = Pal.ink68, fontSize = rpxText(24))
            }
        }
    }
}
