package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 顾客已签署的一份确认书。 */
@Serializable
data class ConfirmationDto(
    val step: String = "",
    val signerName: String = "",
    val signedAt: String = "",
    val signatureImage: String = "",
    val noticeVersion: String = ""
)
