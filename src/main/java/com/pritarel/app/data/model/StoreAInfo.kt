package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 妆造店（A 店）信息；坐标缺失时为 null。 */
@Serializable
data class StoreAInfo(
    val id: Long = 0,
    val name: String = "",
    val locationName: String = "",
    val address: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
    val qrToken: String = ""
)
