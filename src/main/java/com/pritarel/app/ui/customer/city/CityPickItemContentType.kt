package com.pritarel.app.ui.customer.city

// 按下标取列表项的 contentType。
public class CityPickItemContentType internal constructor(
  private val contentType: Function1<City, Any?>,
  private val items: List<City>,
) : Function1<Int, Any?> {
  /**
   * p1 must be a valid index into items, otherwise this throws.
   */
  override operator fun invoke(p1: Int) = contentType.invoke(items[p1])
}
