package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 套餐可选的拍摄地点；坐标缺失时为 null。 */
@Serializable
data class PackageLocationDto(
    val address: String = "",
    val name: String = "",
    val lat: Double? = null,
    val lng: Double? = null
)
