package com.pritarel.app.ui.customer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/**
 * Draws one row of the order timeline: a marker with a connecting line, then the title,
 * time, content and operator of the node, and a click handler for the whole row.
 */
@Composable
private fun TimelineRow(
    node: DOrderDetailViewModel.TimelineNode,
    isLatest: Boolean,
    isLast: Boolean,
    onClick: () -> Unit,
) {
    // The whole row is the click target, and the node title serves as the accessibility click
    // label.
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClickLabel = node.title, role = Role.Button) { onClick() },
        verticalAlignment = Alignment.Top,
    ) {
        // Rail with connecting line.
        androidx.compose.foundation.layout.Column(
            modifier = Modifier.width(rpx(40)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The latest node's marker is larger (20 vs 16 rpx) and full ink; older markers use
            // 18% alpha.
            Box(
                modifier = Modifier
                    .padding(top = rpx(12))
                    .size(if (isLatest) rpx(20) else rpx(16))
                    .clip(CircleShape)
                    .background(if (isLatest) Pal.Ink else Pal.Ink.copy(alpha = 0.18f)),
            )
            // Only non-last nodes get a connector, so the rail stops at the final marker. Its
            // height is fixed at rpx(46) and does not follow the row's content height.
            if (!isLast) {
                Box(
                    modifier = Modifier
                        .padding(top = rpx(6))
                        .width(rpx(2))
                        .height(rpx(46))
                        .background(Pal.Ink.copy(alpha = 0.12f)),
                )
            }
        }

        // This column fills whatever width remains after the 40-rpx rail.
        androidx.compose.foundation.layout.Column(
            modifier = Modifier
                .weight(1f)
                .padding(bottom = rpx(14)),
        ) {
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title takes the weight so the time keeps its natural width at the end of the
                // line.
                Text(
                    text = node.title,
                    modifier = Modifier.weight(1f),
                    color = if (isLatest) Pal.Ink else Pal.Ink.copy(alpha = 0.82f),
                    fontSize = rpxText(28),
                    fontWeight = if (isLatest) FontWeight.SemiBold else FontWeight.Normal,
                )
                Text(
                    text = node.time,
                    color = Pal.Ink.copy(alpha = 0.4f),
                    fontSize = rpxText(22),
                )
            }
            // Blank content is skipped along with its top padding, so no empty gap appears.
            if (node.content.isNotBlank()) {
                Text(
                    text = node.content,
                    modifier = Modifier.padding(top = rpx(6)),
                    color = Pal.Ink.copy(alpha = 0.6f),
                    fontSize = rpxText(24),
                    lineHeight = rpxText(36f),
                )
            }
            // A blank operator is omitted the same way.
            if (node.operator.isNotBlank()) {
                Text(
                    text = node.operator,
                    modifier = Modifier.padding(top = rpx(4)),
                    color = Pal.Ink.copy(alpha = 0.35f),
                    fontSize = rpxText(22),
                )
            }
        }
    }
}
