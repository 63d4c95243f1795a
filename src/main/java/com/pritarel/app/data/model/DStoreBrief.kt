package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * 精简门店摘要。
 */
@Serializable
data class DStoreBrief(
    val id: Long = 0,
    val name: String = "",
    val qrToken: String = "",
    val avatar: String = "",
    val address: String = "",
    val locationName: String = "",
    val rating: Double = 0.0,
    val reviewCount: Int = 0,
    val packageCount: Int = 0,
    val minPrice: Double? = null,
    val distanceKm: Double? = null
)
