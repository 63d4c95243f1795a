/*
 * Kotlinx-serialization shapes for the backend's JSON replies. Each reply is decoded straight into
 * one of these data classes. Every field has a default, so a key missing from a reply decodes to
 * an empty string, zero, false, an empty list or null, and the decode does not fail. Loosely
 * shaped parts of the order detail stay as raw JsonElement, and the screens read those field by
 * field.
 */
package com.pritarel.app.data.remote

import com.pritarel.app.data.model.ConfirmationDto
import com.pritarel.app.data.model.CustomerServiceDto
import com.pritarel.app.data.model.DAddress
import com.pritarel.app.data.model.DStoreBrief
import com.pritarel.app.data.model.OrderDeliveries
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.data.model.PackageLocationDto
import com.pritarel.app.data.model.ReviewPendingTarget
import com.pritarel.app.data.model.StoreBInfo
import com.pritarel.app.data.model.StoreBPackageDto
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/** 列表回复 {list, count}。 */
@Serializable
data class ListResponse<T>(val list: List<T> = emptyList(), val count: Int = 0)

/**
 * All fields default to an empty string, so a field that is missing and a field that is really
 * empty look the same to callers.
 */
@Serializable
data class DProfile(val phone: String = "", val name: String = "", val avatar: String = "", val intro: String = "")

/**
 * profile defaults to an empty DProfile, so callers never see a null profile.
 */
@Serializable
data class DProfileResponse(val profile: DProfile = DProfile(), val addresses: List<DAddress> = emptyList())

@Serializable
data class DStoreListResponse(val stores: List<DStoreBrief> = emptyList())

@Serializable
data class StoreATokenResponse(val token: String = "")

@Serializable
data class StoreBHomeResponse(
    val store: StoreBInfo = StoreBInfo(),
    val rating: Double = 0.0,
    val reviewCount: Int = 0,
    val packages: List<StoreBPackageDto> = emptyList(),
)

/** 拍摄地点变更申请；status 为 pending / approved / rejected。 */
@Serializable
data class LocationChange(val status: String = "", val name: String = "", val address: String = "", val reason: String = "")

/**
 * request is null when the reply carries no change request, either because the key is absent or
 * because it is JSON null.
 */
@Serializable
data class LocationChangeResponse(val request: LocationChange? = null)

/**
 * storeA, storeB, packageInfo and photographer are kept as raw JsonElement and may be null.
 * reviews falls back to an empty JsonArray rather than null when the key is absent.
 */
@Serializable
data class OrderDetailResponse(
    val order: OrderItem = OrderItem(),
    val deliveries: OrderDeliveries? = null,
    val storeA: JsonElement? = null,
    val storeB: JsonElement? = null,
    val packageInfo: JsonElement? = null,
    val photographer: JsonElement? = null,
    val reviews: JsonElement = JsonArray(emptyList()),
    val confirmations: List<ConfirmationDto> = emptyList(),
    val reviewInfo: ReviewInfo? = null,
    val services: List<CustomerServiceDto> = emptyList(),
)

/** 缺省（null）时所有对象都可评价；有时只评 pending 中的对象。 */
@Serializable
data class ReviewInfo(val pending: List<ReviewPendingTarget> = emptyList())

/**
 * orderId falls back to 0 when the reply omits it.
 */
@Serializable
data class OrderIdResponse(val orderId: Long = 0)

/**
 * refId is nullable, so some notifications have no referenced record. read defaults to false, so a
 * reply that omits the flag shows the item as unread.
 */
@Serializable
data class NotificationItem(
    val id: Long = 0,
    val type: String = "",
    val refId: Long? = null,
    val title: String = "",
    val content: String = "",
    val read: Boolean = false,
)

/** 协议 / 使用指南的正文。 */
@Serializable
data class TextDoc(val title: String = "", val content: String = "")

/**
 * open defaults to false, so a store whose reply omits the flag reads as not open.
 */
@Serializable
data class RedeemStore(val id: Long = 0, val name: String = "", val open: Boolean = false)

@Serializable
data class RedeemChannel(val id: Long = 0, val channel: String = "", val productCode: String = "", val price: String = "")

/** 核销预览中的套餐；价格是字符串。 */
@Serializable
data class RedeemPackage(
    val id: Long = 0,
    val name: String = "",
    val price: String = "",
    val description: String = "",
    val channel: String = "",
    val subCategory: String = "",
    val locations: List<PackageLocationDto> = emptyList(),
    val coverUrl: String = "",
    val channels: List<RedeemChannel> = emptyList(),
)

/**
 * Both the store and the package list default to empty values, so a bare reply renders as a store
 * with no packages.
 */
@Serializable
data class RedeemPreviewResponse(val store: RedeemStore = RedeemStore(), val packages: List<RedeemPackage> = emptyList())

/**
 * url is an empty string when the reply has no url key.
 */
@Serializable
data class UploadResult(val url: String = "")

/** 截图识别套餐的结果；matchedBy "name" 表示仅按套餐名匹配。 */
@Serializable
data class PackageMatch(
    val matched: Boolean = false,
    val matchedBy: String = "",
    val onlinePackageId: Long = 0,
    val matchedBindingId: Long? = null,
    val customerAccount: String = "",
)

/** implemented=false：后端不提供识别，由顾客手动选择。 */
@Serializable
data class MatchPackageResponse(val implemented: Boolean = false, val data: PackageMatch? = null)
