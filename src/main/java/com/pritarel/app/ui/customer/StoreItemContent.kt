package com.pritarel.app.ui.customer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pritarel.app.data.model.DSelfPackage

// Renders one self-service package of the store list; the order callback is remembered per package.
internal class StoreItemContent(
  private val items: List<Any?>,
  private val onOrderPackage: (DSelfPackage) -> Unit
) {
  @Composable
  operator fun LazyItemScope.invoke(index: Int): Unit {
              // The cast throws if the element at index is null or not a DSelfPackage, so items
              // must hold only packages.
              val dsp = items[index] as DSelfPackage
              SelfPackageCard(dsp = dsp, onOrder = { onOrderPackage(dsp) })
            }
}
