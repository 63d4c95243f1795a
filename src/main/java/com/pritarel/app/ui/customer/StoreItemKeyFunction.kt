/*
 * Turns a list index into the key computed for that index's item.
 */
package com.pritarel.app.ui.customer

internal class StoreItemKeyFunction(
  private val key: (element: Any?) -> Any,
  private val items: List<Any?>
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
