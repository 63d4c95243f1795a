package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** One refund application row. */
@Serializable
data class DRefundItem(
    val id: Long = 0,
    val orderId: Long = 0,
    val orderNo: String = "",
    val amount: Double = 0.0,
    val shootTime: String = "",
    val customerName: String = "",
    val packageName: String = "",
    val storeBName: String = "",
    val storeAName: String = "",
    val reason: String = "",
    val status: String = "",
    val rejectBy: String = "",
    val createdAt: String = "",
    val aReviewedAt: String = "",
    val bReviewedAt: String = ""
)
