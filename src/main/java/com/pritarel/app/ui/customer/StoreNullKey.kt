package com.pritarel.app.ui.customer

internal object StoreNullKey : (kotlin.Any) -> kotlin.Nothing? {
  /**
   * Returns null for every item, ignoring its value, so it never throws.
   */
  override fun invoke(item: kotlin.Any): kotlin.Nothing? = null
}
