/*
 * Supplies the per-index composable for a lazy city list, where each row shows the city name and
 * selects it on click.
 */
package com.pritarel.app.ui.customer.city

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.pritarel.app.ui.nav.AppNavigator

// 城市列表中每一行的内容：当前选中的城市高亮，点击即选择。
public class CityPickItemContent internal constructor(
  private val items: List<City>,
  private val vm: CityPickViewModel,
  private val nav: AppNavigator,
  private val state: State<CityPickViewModel.UiState>,
) {
  /**
   * The index must lie within items. The row is highlighted when its name equals the selected name
   * in the UI state.
   */
  public val Item: @Composable LazyItemScope.(index: Int) -> Unit
    get() = { it: Int ->
      val city: City = items[it]
      val onClick = remember(vm, nav, city) { CityPickChooseResult(city, vm, nav) }
      CityRow(city.name, state.value.selected == city.name, onClick)
    }
}
