package com.pritarel.app.ui.customer

internal class StoreContentTypeFunction(
  private val contentType: (item: kotlin.Any?) -> Any?,
  private val items: kotlin.collections.List<kotlin.Any?>
) : (kotlin.Int) -> Any? {
  /**
   * Passes items[index] to contentType, even when that element is null.
   */
  override fun invoke(index: kotlin.Int): Any? = contentType.invoke(items[index])
}
