/*
 * Draws one saved-address row of a lazy list by index. It looks up the address, asks the view
 * model for the city name to show, and puts a CityPickAddressCard inside a padded CardBox.
 */
package com.pritarel.app.ui.customer.city

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.pritarel.app.data.model.DAddress
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.nav.AppNavigator
import com.pritarel.app.ui.theme.rpx

// 我的地址卡片
internal class AddressItemContent(
    private val items: List<DAddress>,
    private val vm: CityPickViewModel,
    private val nav: AppNavigator
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or this throws.
        val address = items[index]
        val displayCityName = vm.addressCity(address)
        CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(10))) {
            with(CityPickAddressCard(displayCityName, vm, nav, address)) { invoke() }
        }
    }
}
