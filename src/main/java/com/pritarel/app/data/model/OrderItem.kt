package com.pritarel.app.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/** One order as the customer sees it (list rows and detail). */
@Serializable
data class OrderItem(
    val id: Long = 0,
    val orderNo: String = "",
    val status: String = "",
    val verifyStatus: String = "",
    val verifyRejectReason: String = "",
    val verifyEvidence: JsonElement = JsonNull,
    val serviceType: String = "",
    val storeAId: Long? = null,
    val storeAName: String = "",
    val storeBName: String = "",
    val packageName: String = "",
    val packageCover: String = "",
    val packageItemName: String = "",
    val amount: Double = 0.0,
    val shootTime: String = "",
    val makeupTime: String = "",
    val shootAppointedAt: String = "",
    val makeupStartedAt: String = "",
    val makeupDoneAt: String = "",
    val makeupArtistId: Long? = null,
    val makeupArtistName: String = "",
    val createdAt: String = "",
    val updatedAt: String = "",
    val selectLocation: JsonElement = JsonNull,
    val shootLocations: JsonElement = JsonNull,
    val shootLocation: JsonElement = JsonNull,
    val selectCloudUrl: String = "",
    val retouchCloudUrl: String = "",
    val albumNegative: Int = 0,
    val albumRetouched: Int = 0,
    val albumCover: String = "",
    val customerName: String = "",
    val customerBackupPhone: String = "",
    val customerWechat: String = "",
    val followUp: String = "",
    val followUpAt: String = "",
    val remark: String = "",
)
