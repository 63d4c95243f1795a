/*
 * Adapts an item-based content-type function to an index-based one by passing items[index] to it.
 */
package com.pritarel.app.ui.customer.city

import com.pritarel.app.data.model.DAddress

internal class AddressItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<DAddress>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
