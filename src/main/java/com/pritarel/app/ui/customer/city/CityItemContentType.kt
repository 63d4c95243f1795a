/*
 * Turns an index into a content type by passing items[index] to contentType.
 */
package com.pritarel.app.ui.customer.city

internal class CityItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<City>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
