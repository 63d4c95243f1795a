/*
 * Content-type function that returns null for every city item.
 */
package com.pritarel.app.ui.customer.city

internal object CityDefaultContentType : (Any) -> Any? {
    override fun invoke(it: Any): Any? = null
}
