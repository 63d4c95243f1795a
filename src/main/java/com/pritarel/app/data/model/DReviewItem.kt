package com.pritarel.app.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** 我的评价中的一条；order 带门店、套餐与拍摄时间。 */
@Serializable
data class DReviewItem(
    val id: Long = 0,
    val order: OrderItem? = null,
    val targetName: String = "",
    val targetType: String = "",
    val stars: Int = 0,
    val subRatings: JsonElement? = null,
    val content: String = "",
    val images: List<String> = emptyList(),
    val reply: String = ""
)
