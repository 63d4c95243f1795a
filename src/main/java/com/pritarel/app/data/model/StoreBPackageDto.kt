/*
 * Holds one package record as a plain serializable value type.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * Because every field has a default, decoding succeeds even when any of them is absent from the
 * input.
 */
@Serializable
data class StoreBPackageDto(
    val id: Long = 0,
    val name: String = "",
    val cover: String = "",
    val price: Double = 0.0,
    val duration: String = "",
    val includes: String = "",
    val description: String = ""
)
