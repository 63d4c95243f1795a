/*
 * Provides three LazyItemScope lambdas for a lazy list: a loading hint, an empty-result hint and a
 * fixed-height spacer, each held as an object val so callers reuse one instance.
 */
package com.pritarel.app.ui.customer

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.theme.rpx

/** Shared list item lambdas for DMyOrdersScreen. */
object ComposableSingletonsDMyOrdersScreen {
    val loadingHint: @Composable LazyItemScope.() -> Unit = { EmptyHint("加载中...") }

    val emptyOrders: @Composable LazyItemScope.() -> Unit = { EmptyHint("暂无相关订单") }

    /**
     * Height is rpx(40), so 40 is scaled through rpx rather than used as plain dp.
     */
    val spacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(rpx(40))) }
}
