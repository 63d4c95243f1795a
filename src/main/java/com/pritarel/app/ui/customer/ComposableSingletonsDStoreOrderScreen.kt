/*
 * Holds two fixed hint-text lambdas for the store order screen, each created once with the
 * singleton object.
 */
package com.pritarel.app.ui.customer

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpxText

internal object ComposableSingletonsDStoreOrderScreen {
  /**
   * Modifier.weight is only reachable inside RowScope, so the hint fills the row's remaining
   * width.
   */
  internal val shootTimeHintLambda: @Composable RowScope.() -> Unit = {
    Text("开始化妆后在订单详情与摄影师预约", modifier = Modifier.weight(1f),
        color = Pal.ink45, fontSize = rpxText(28))
  }

  internal val noLocationHintLambda: @Composable ColumnScope.() -> Unit = {
    Text("确定套餐后即可选择拍摄地点",
        color = Pal.ink45,
        fontSize = rpxText(26))
  }
}
