/*
 * Maps a list index to a key by applying key to the address at that index.
 */
package com.pritarel.app.ui.customer.city

import com.pritarel.app.data.model.DAddress

internal class AddressItemKey(
    private val key: (Any) -> Any,
    private val items: List<DAddress>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
