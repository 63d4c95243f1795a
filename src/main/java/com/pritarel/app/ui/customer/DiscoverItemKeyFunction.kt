package com.pritarel.app.ui.customer

internal class DiscoverItemKeyFunction(
  private val key: (element: kotlin.Any?) -> Any,
  private val items: kotlin.collections.List<kotlin.Any?>
) : (kotlin.Int) -> Any {
  /**
   * Keys items[index]; an index outside the list throws IndexOutOfBoundsException before key runs.
   */
  override fun invoke(index: kotlin.Int): Any = key.invoke(items[index])
}
