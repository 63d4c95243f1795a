/*
 * Turns a list index into the content type of the item there; out-of-range indexes throw.
 */
package com.pritarel.app.ui.customer

internal class DiscoverContentTypeFunction(
  private val contentType: (item: Any?) -> Any?,
  private val items: List<Any?>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
