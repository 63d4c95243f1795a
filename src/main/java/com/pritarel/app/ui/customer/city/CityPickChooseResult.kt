/*
 * Click handler for a city row that selects the city by name through cityPickScreenChoose, using
 * the stored view model and navigator.
 */
package com.pritarel.app.ui.customer.city

import com.pritarel.app.ui.nav.AppNavigator

// 点击城市行时选择该城市。
internal class CityPickChooseResult internal constructor(
  private val city: City,
  private val vm: CityPickViewModel,
  private val nav: AppNavigator,
) : Function0<Unit> {
  override operator fun invoke() {
    cityPickScreenChoose(vm, nav, city.name)
  }
}
