/*
 * Click handler that forwards to the view model's openMap.
 */
package com.pritarel.app.ui.customer.city

// 点击后调用 VM 的 openMap。
internal class CityPickOpenMapAction internal constructor(private val viewModel: CityPickViewModel) : Function0<Unit> {
  override operator fun invoke() {
    viewModel.openMap()
  }
}
