/*
 * Draws one city row of a lazy list. The row is marked selected when the city's name equals the
 * selected value in the observed UI state.
 */
package com.pritarel.app.ui.customer.city

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.pritarel.app.ui.nav.AppNavigator

internal class CityItemContent(
    private val items: List<City>,
    private val vm: CityPickViewModel,
    private val nav: AppNavigator,
    private val st: State<CityPickViewModel.UiState>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val city = items[index]
        val isSelected = st.value.selected == city.name
        // The click handler is kept across recompositions and rebuilt only when vm, nav or city
        // changes.
        val onClick = remember(vm, nav, city) { CityPickChooseGroupedCity(city, vm, nav) }
        CityRow(city.name, isSelected, onClick)
    }
}
