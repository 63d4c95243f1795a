package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 扫码进入的门店；aId 是下单用的妆造店 id，缺省即门店自身 id。 */
@Serializable
data class DStoreInfo(
    val id: Long = 0,
    val name: String = "",
    val avatar: String = "",
    val aId: Long = id
)
