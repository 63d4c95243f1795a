/*
 * Content type function that ignores its item and always returns null.
 */
package com.pritarel.app.ui.customer

internal object StoreNullContentType : (Any) -> Nothing? {
  override fun invoke(item: Any): Nothing? = null
}
