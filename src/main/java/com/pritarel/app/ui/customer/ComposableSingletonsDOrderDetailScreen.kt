package com.pritarel.app.ui.customer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pritarel.app.ui.theme.Pal

/** Shared composable lambdas for DOrderDetailScreen. */
object ComposableSingletonsDOrderDetailScreen {
    /**
     * Supplies a required slot that renders nothing.
     */
    val blankContent: @Composable () -> Unit = {}

    /**
     * These labels set Pal.ink explicitly, while previousText and nextText take the colour of the
     * surrounding content.
     */
    val closeText: @Composable RowScope.() -> Unit = { Text("关闭", color = Pal.ink) }

    val viewOriginalText: @Composable RowScope.() -> Unit = { Text("查看原图", color = Pal.ink) }

    val previousText: @Composable RowScope.() -> Unit = { Text("上一张") }

    val nextText: @Composable RowScope.() -> Unit = { Text("下一张") }
}
