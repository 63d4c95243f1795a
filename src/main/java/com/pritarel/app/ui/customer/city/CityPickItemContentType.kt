package com.pritarel.app.ui.customer.city

// 按下标取列表项的 contentType。
public class CityPickItemContentType internal constructor(
  private val contentType: Function1<City, Any?>,
  private val items: List<City>,
) : Function1<Int, Any?> {
  /**
   * index must be a valid index into items, otherwise this throws.
   */
  override operator fun invoke(index: Int) = contentType(items[index])
}
