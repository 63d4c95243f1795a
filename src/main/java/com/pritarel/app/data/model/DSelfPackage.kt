package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 门店自助购套餐；locationLimit <= 0 表示地点不限数量。 */
@Serializable
data class DSelfPackage(
    val id: Long = 0,
    val name: String = "",
    val cover: String = "",
    val includes: String = "",
    val price: Double = 0.0,
    val serviceType: String = "",
    val locations: List<PackageLocationDto> = emptyList(),
    val locationLimit: Int = 0
)
