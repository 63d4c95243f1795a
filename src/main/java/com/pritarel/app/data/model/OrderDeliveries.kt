package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** Photos delivered for an order: negatives and retouched ones. */
@Serializable
data class OrderDeliveries(
    val negative: List<DeliveryPhoto> = emptyList(),
    val retouched: List<DeliveryPhoto> = emptyList()
) {
    fun isEmpty(): Boolean = negative.isEmpty() && retouched.isEmpty()
}
