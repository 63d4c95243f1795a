package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 订单尚待评价的对象（A / B / C）。 */
@Serializable
data class ReviewPendingTarget(
    val type: String = "",
    val name: String = "",
    val label: String = ""
)
