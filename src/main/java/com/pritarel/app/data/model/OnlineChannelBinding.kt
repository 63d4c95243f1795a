package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 套餐在某个渠道（meituan / douyin / other）上的绑定。 */
@Serializable
data class OnlineChannelBinding(
    val id: Long = 0,
    val channel: String = "",
    val productCode: String = "",
    val price: Double = 0.0
)
