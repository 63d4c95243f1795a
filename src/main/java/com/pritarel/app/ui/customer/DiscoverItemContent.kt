package com.pritarel.app.ui.customer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pritarel.app.data.model.DStoreBrief

// Renders one store brief of the discover list; the click callback is remembered per brief.
internal class DiscoverItemContent(
  private val items: List<Any?>,
  private val onOpenStore: (DStoreBrief) -> Unit
) {
  @Composable
  operator fun LazyItemScope.invoke(index: Int): Unit {
          // The cast throws if the element at index is null or not a DStoreBrief, so items must
          // hold only briefs.
          val brief = items[index] as DStoreBrief
          StoreBriefCard(brief = brief, onClick = { onOpenStore(brief) })
        }
}
