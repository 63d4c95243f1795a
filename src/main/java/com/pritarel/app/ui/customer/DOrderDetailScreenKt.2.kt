package com.pritarel.app.ui.customer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

// Callback that reloads the order with the given id.
@Composable
private fun rememberReload(model: DOrderDetailViewModel): (Long) -> Unit =
    remember(model) { { id: Long -> model.load(id) } }

@Composable
private fun ColumnScope.ProgressSection(
    onStageClick: (String) -> Unit,
    state: State<DOrderDetailViewModel.UiState>,
) {
    val ui by state
    ProgressSteps(ui.progress, onStageClick)
}

@Composable
private fun ColumnScope.TimelineSection(
    state: State<DOrderDetailViewModel.UiState>,
    onStageClick: (String) -> Unit,
    model: DOrderDetailViewModel,
) {
    val ui by state
    InnerTitle("订单动态")
    // Only the first three entries are shown until the timeline is expanded.
    val visible = if (ui.timelineExpanded) ui.timeline else ui.timeline.take(3)
    // The last-row flag uses the visible list, so with five entries collapsed the third row is
    // marked last.
    visible.forEachIndexed { idx, node ->
        TimelineRow(
            node,
            idx == 0,
            idx == visible.lastIndex,
            {
                // A tap on a node with a blank stage does nothing, so an empty stage is never
                // passed on.
                if (!node.stage.isBlank()) onStageClick(node.stage)
            },
        )
    }
    // The toggle appears only with more than three entries, since three or fewer are already all
    // shown when collapsed.
    if (ui.timeline.size > 3) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // The collapsed label shows the full count, e.g. 5 for five entries.
            Text(
                if (ui.timelineExpanded) "收起" else "全部 ${ui.timeline.size} 条",
                color = Pal.ink,
                fontSize = rpxText(24),
                modifier = Modifier
                    .clickable { model.toggleTimelineExpand() }
                    .padding(horizontal = rpx(16), vertical = rpx(8)),
            )
        }
    }
}
