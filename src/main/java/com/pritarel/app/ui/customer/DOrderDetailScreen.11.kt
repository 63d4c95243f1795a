package com.pritarel.app.ui.customer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

@Composable
private fun ProgressSteps(
    stages: List<DOrderDetailViewModel.ProgressStage>,
    onStageClick: (String) -> Unit = {},
) {
    // 按 (label.isNotEmpty()) 过滤,只渲染可见节点。
    val visible = stages.filter { it.label.isNotEmpty() }
    // With no visible stages the Row is empty.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        visible.forEachIndexed { i, s ->
            // 左:与上一节点的连线;若本节点已开始(state>0),整段实心。
            if (i > 0) {
                val leftDone = s.state > 0
                Box(
                    Modifier
                        .weight(1f)
                        .height(4.rpx)
                        .background(if (leftDone) Pal.ink else Pal.ink08),
                )
            } else {
                // The half weight at each end keeps outer margins at half a gap. Three nodes give
                // weights 0.5+1+1+1+1+0.5, so each gap weighs 2.
                Spacer(Modifier.weight(0.5f))
            }
            // 节点球:已开始的节点(state>=1)尺寸更大;state>0 时实心 Pal.ink,否则 Pal.ink14。
            val dotSize = if (s.state >= 1) 28.rpx else 22.rpx
            Column(
                modifier = Modifier.clickable { onStageClick(s.label) },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .size(dotSize)
                        .clip(RoundedCornerShape(999.rpx))
                        .background(if (s.state > 0) Pal.ink else Pal.ink14),
                    contentAlignment = Alignment.Center,
                ) {
                    if (s.state == 2) {
                        Text("✓", color = Pal.paper, fontSize = 14.rpxText)
                    }
                }
                Spacer(Modifier.height(8.rpx))
                Text(
                    s.label,
                    color = when (s.state) { 1 -> Pal.ink; 2 -> Pal.ink65; else -> Pal.ink30 },
                    fontSize = 22.rpxText,
                    fontWeight = if (s.state == 1) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
            // 右侧连线:仅当本节点 DONE(state=2)且下一节点已开始(state>0)时染实心。
            if (i < visible.lastIndex) {
                // Both the right segment here and the next node's left segment fill once that node
                // has started, but this one also needs this node done (state 2). So when the next
                // node has started and this one has not finished, only the half nearest the next
                // node is solid.
                val rightDone = visible[i + 1].state > 0 && s.state >= 2
                Box(
                    Modifier
                        .weight(1f)
                        .height(4.rpx)
                        .background(if (rightDone) Pal.ink else Pal.ink08),
                )
            } else {
                Spacer(Modifier.weight(0.5f))
            }
        }
    }
}
