/*
 * Coroutine block, usable with launch, that jumps the city list straight to a fixed index without
 * animation.
 */
package com.pritarel.app.ui.customer.city

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

// 把城市列表滚动到指定位置。
internal class CityPickScrollToItem internal constructor(private val listState: LazyListState, private val position: Int) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    listState.scrollToItem(index = position)
  }
}
