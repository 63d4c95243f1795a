package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 订单的门店客服；role "A" 为妆造店，其余为摄影店。 */
@Serializable
data class CustomerServiceDto(
    val role: String = "",
    val name: String = "",
    val wechat: String = "",
    val phone: String = ""
)
