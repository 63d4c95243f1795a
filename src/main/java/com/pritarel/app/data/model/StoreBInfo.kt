/*
 * Carries one store's profile and contact details as an immutable value that kotlinx.serialization
 * can encode and decode.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to zero, empty text or null; only the
 * coordinates can be null, so readers must handle a missing location.
 */
@Serializable
data class StoreBInfo(
    val id: Long = 0,
    val name: String = "",
    val logo: String = "",
    val avatar: String = "",
    val address: String = "",
    val locationName: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
    val phone: String = "",
    val serviceWechat: String = "",
    val intro: String = "",
    val contactName: String = "",
    val businessHours: String = ""
)
