package com.pritarel.app.ui.customer.city

// 调用 VM 的 loadAddresses 重新加载收货地址。
internal class CityPickRetryFailedAddresses internal constructor(private val viewModel: CityPickViewModel) : Function0<Unit> {
  override operator fun invoke() {
    // Reloads on every invocation; nothing here guards against repeated calls.
    viewModel.loadAddresses()
  }
}
