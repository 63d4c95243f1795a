/*
 * Index-based key function that applies key to the city at the index.
 */
package com.pritarel.app.ui.customer.city

internal class CityItemKey(
    private val key: (Any) -> Any,
    private val items: List<City>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
