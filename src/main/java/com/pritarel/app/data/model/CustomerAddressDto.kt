package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 顾客的收件地址。 */
@Serializable
data class CustomerAddressDto(
    val id: Long = 0,
    val name: String = "",
    val phone: String = "",
    val region: String = "",
    val detail: String = ""
)

/** 资料接口返回的地址与地址簿是同一种记录。 */
typealias DAddress = CustomerAddressDto
