/*
 * Supplies LazyItemScope lambdas for a loading hint, a no-reviews hint and a spacer, held as
 * object vals so each is built once and shared.
 */
package com.pritarel.app.ui.customer

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.theme.rpx

/** Shared list item lambdas for DMyReviewsScreen. */
object ComposableSingletonsDMyReviewsScreen {
    val loadingHint: @Composable LazyItemScope.() -> Unit = { EmptyHint("加载中...") }

    /**
     * Same EmptyHint as the orders list, but with review-specific wording.
     */
    val emptyReviews: @Composable LazyItemScope.() -> Unit = { EmptyHint("你还没有提交过评价") }

    /**
     * Spacer height goes through rpx, matching the orders list spacer.
     */
    val spacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(rpx(40))) }
}
