package com.pritarel.app.ui.customer

/**
 * Adapts the view model's closeNotice to a (Long) -> Unit, forwarding each id unchanged.
 */
internal class CloseNoticeReference(private val receiver: DStoreHomeViewModel) : kotlin.jvm.functions.Function1<kotlin.Long, kotlin.Unit> {
  override fun invoke(p1: kotlin.Long): kotlin.Unit = receiver::closeNotice.invoke(p1)
}
