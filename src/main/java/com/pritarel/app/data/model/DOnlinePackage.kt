package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 线上渠道（团购）套餐，channels 为各渠道的绑定与价格。 */
@Serializable
data class DOnlinePackage(
    val id: Long = 0,
    val name: String = "",
    val price: Double = 0.0,
    val description: String = "",
    val channel: String = "",
    val subCategory: String = "",
    val locations: List<PackageLocationDto> = emptyList(),
    val coverUrl: String = "",
    val channels: List<OnlineChannelBinding> = emptyList(),
    val locationLimit: Int = 0,
    val serviceType: String = ""
)
