/*
 * Keeps fixed lazy-list item content as composable lambdas stored once in an object, so every list
 * that uses them passes the same lambda instance on each recomposition. Each takes no input beyond
 * its LazyItemScope receiver.
 */
package com.pritarel.app.ui.customer

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.SectionTitle
import com.pritarel.app.ui.theme.rpx

/**
 * Static list items shared by the after-sales screen.
 */
internal object ComposableSingletonsDAfterSalesScreenKt {
  /**
   * Heading for the orders that can still be refunded, which here means orders not yet shot.
   */
  internal val sectionTitleLambda: @Composable LazyItemScope.() -> Unit =
      { SectionTitle("可申请退款（未拍摄订单）") }

  internal val loadingLambda: @Composable LazyItemScope.() -> Unit =
      { EmptyHint("加载中...") }

  internal val emptyRefundOrderHintLambda: @Composable LazyItemScope.() -> Unit =
      { EmptyHint("暂无可申请退款的订单") }

  internal val emptyRefundRequestHintLambda: @Composable LazyItemScope.() -> Unit =
      { EmptyHint("暂无退款申请") }

  /**
   * A gap of height rpx(40) with no content of its own.
   */
  internal val spacerLambda: @Composable LazyItemScope.() -> Unit =
      { Spacer(Modifier.height(rpx(40))) }
}
