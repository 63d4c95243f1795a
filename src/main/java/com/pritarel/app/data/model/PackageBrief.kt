package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 订单所购套餐的说明。 */
@Serializable
data class PackageBrief(
    val locations: List<PackageLocationDto> = emptyList(),
    val includes: String = "",
    val duration: String = "",
    val notice: String = ""
)
