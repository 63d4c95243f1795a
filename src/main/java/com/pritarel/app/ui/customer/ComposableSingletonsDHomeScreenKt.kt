/*
 * Keeps the fixed pieces of the customer home screen as lambdas stored once in an object: a tab
 * bar, plus loading, empty-order and spacer list items.
 */
package com.pritarel.app.ui.customer

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.Spacer

import com.pritarel.app.ui.components.CustomerTabBar
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.rpx

internal object ComposableSingletonsDHomeScreenKt {
  /**
   * Unlike the other values it has no LazyItemScope receiver, so it can be placed outside a lazy
   * list; it passes Route.DHome to the tab bar.
   */
  internal val tabBarLambda: @Composable () -> Unit =
      { CustomerTabBar(Route.DHome) }

  internal val loadingLambda: @Composable LazyItemScope.() -> Unit =
      { EmptyHint("加载中...") }

  /**
   * The empty-state text tells the customer to contact the makeup studio to place an order.
   */
  internal val emptyOrdersHintLambda: @Composable LazyItemScope.() -> Unit =
      { EmptyHint("暂无订单，可联系妆造店下单") }

  internal val spacerLambda: @Composable LazyItemScope.() -> Unit =
      { Spacer(Modifier.height(rpx(40))) }
}
