/*
 * Wraps the receiver view model's closeNotice as a plain function taking an id.
 */
package com.pritarel.app.ui.customer

internal class CloseNoticeReference(private val receiver: DStoreHomeViewModel) : (Long) -> Unit {
  override fun invoke(id: Long) = receiver.closeNotice(id)
}
