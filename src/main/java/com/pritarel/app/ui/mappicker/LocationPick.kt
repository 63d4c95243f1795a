package com.pritarel.app.ui.mappicker

/** 地图选点结果。 */
data class LocationPick(
    val name: String = "",
    val address: String = "",
    val lat: Double = 0.0,
    val lng: Double = 0.0,
)
