/*
 * Holds three fixed composable lambdas for Row content, each drawing one Text with a theme colour
 * and rpxText sizing; capturing nothing, they can be passed as the same instances on every
 * recomposition.
 */
package com.pritarel.app.ui.customer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpxText

object ComposableSingletonsDSelfOrderScreen {
  internal val reuploadLabelLambda: @Composable RowScope.() -> Unit = {
    Text(text = "重传", color = Pal.ink, fontSize = rpxText(24))
  }

  internal val removeLabelLambda: @Composable RowScope.() -> Unit = {
    Text(text = "移除", color = Pal.frozenRed, fontSize = rpxText(24))
  }

  /**
   * Modifier.weight needs the RowScope receiver, and weight(1f) makes this hint take the row's
   * leftover width.
   */
  internal val shootTimeHintLambda: @Composable RowScope.() -> Unit = {
    Text(text = "开始化妆后在订单详情与摄影师预约", color = Pal.ink45, fontSize = rpxText(28),
        modifier = Modifier.weight(1f))
  }
}
