package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 订单的摄影师。 */
@Serializable
data class PhotographerBrief(
    val name: String = "",
    val avatar: String = "",
    val avgRating: Double = 0.0,
    val orderCount: Int = 0,
    val intro: String = "",
    val styles: String = "",
    val phone: String = ""
)
