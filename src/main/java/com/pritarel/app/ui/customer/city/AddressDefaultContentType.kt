/*
 * Content-type function that returns null for every address item.
 */
package com.pritarel.app.ui.customer.city

internal object AddressDefaultContentType : (Any) -> Any? {
    override fun invoke(it: Any): Any? = null
}
