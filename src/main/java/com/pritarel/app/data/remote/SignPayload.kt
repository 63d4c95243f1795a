package com.pritarel.app.data.remote

import kotlinx.serialization.Serializable

/** 三个确认书端点共用的请求体：已阅读条款、同意，签署人与手写签名（dataURI）。 */
@Serializable
data class SignPayload(
    val readNotice: Boolean,
    val agreed: Boolean,
    val signerName: String,
    val signatureDataUri: String,
)
