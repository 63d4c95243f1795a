package com.pritarel.app.ui.customer

/**
 * Returns null for every item, ignoring its value, so it never throws.
 */
internal object DiscoverNullKey : (kotlin.Any) -> kotlin.Nothing? {
  override fun invoke(item: kotlin.Any): kotlin.Nothing? = null
}
