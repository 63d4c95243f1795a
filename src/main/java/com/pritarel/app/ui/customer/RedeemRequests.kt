/*
 * Declares kotlinx.serialization request bodies for the redemption flows. Property names become
 * the JSON keys, so renaming one changes what is sent.
 */
package com.pritarel.app.ui.customer

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

/** 自助核销下单（DSelfOrderViewModel）发给后端的请求体。 */
@Serializable
data class RedeemRequest(val token: String)

@Serializable
data class DMatchPackageRequest(
    val aStoreId: Long,
    val bStorePhone: String?,
    val bStoreName: String,
    val verifyCodeImageUrl: String,
)

/**
 * shootLocations and verifyEvidence are raw JsonArray values, so the shape of their elements is
 * not checked here.
 */
@Serializable
data class ResubmitVerifyRequest(
    val customerName: String,
    val customerBackupPhone: String,
    val customerWechat: String,
    val shootTime: String,
    val shootLocations: JsonArray,
    val verifyEvidence: JsonArray,
)

/**
 * Carries the same customer fields as ResubmitVerifyRequest, plus dstoreId, aStoreId and
 * packageId.
 */
@Serializable
data class DRedeemRequest(
    val dstoreId: Long,
    val aStoreId: Long,
    val packageId: Long,
    val customerName: String,
    val customerBackupPhone: String,
    val customerWechat: String,
    val shootTime: String,
    val shootLocations: JsonArray,
    val verifyEvidence: JsonArray,
)
