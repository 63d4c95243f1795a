/*
 * Forwards each change of the search field's text unchanged to the view model's onSearch.
 */
package com.pritarel.app.ui.customer.city

// 搜索框输入变化时转给 VM 的 onSearch。
internal class CityPickSearchHandler internal constructor(private val viewModel: CityPickViewModel) : Function1<String, Unit> {
  override operator fun invoke(keyword: String) {
    viewModel.onSearch(keyword)
  }
}
