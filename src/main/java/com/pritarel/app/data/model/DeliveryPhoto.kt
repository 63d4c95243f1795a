package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** One delivered photo; a blank thumbUrl means the full url serves as thumbnail. URLs may be relative. */
@Serializable
data class DeliveryPhoto(
    val url: String = "",
    val thumbUrl: String = ""
)
