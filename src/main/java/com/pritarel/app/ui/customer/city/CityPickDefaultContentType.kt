/*
 * Content-type lambda that returns null for every list item.
 */
package com.pritarel.app.ui.customer.city

// 列表项的默认 contentType：始终为 null。
public object CityPickDefaultContentType : Function1<Any?, Any?> {
  override operator fun invoke(it: Any?): Nothing? = null
}
