package com.pritarel.app.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** 提交评价时的一个对象：星级、各维度分数、文字与图片（dataURI）。 */
@Serializable
data class ReviewTargetPayload(
    val targetType: String = "",
    val stars: Int = 0,
    val subScores: JsonObject = JsonObject(emptyMap()),
    val content: String = "",
    val images: List<String> = emptyList()
)
