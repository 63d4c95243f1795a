/*
 * Wraps the customer endpoints under /api/d as thin calls to ApiClient's get and post, decoding
 * into typed responses or returning raw JSON. Successful writes whose path contains /orders,
 * /self- or /refunds also trigger ApiClient's ordersChanged broadcast. That covers the order
 * actions, reviews, follow-ups, self orders, self tickets and refunds here, but not the profile or
 * address calls.
 */
package com.pritarel.app.data.remote

import com.pritarel.app.data.model.ConfirmNoticeDto
import com.pritarel.app.data.model.CustomerAddressDto
import com.pritarel.app.data.model.DRefundItem
import com.pritarel.app.data.model.DReviewItem
import com.pritarel.app.data.model.DStoreQrResponse
import com.pritarel.app.data.model.ReviewTargetPayload
import com.pritarel.app.data.remote.ApiClient.body
import com.pritarel.app.data.remote.ApiClient.get
import com.pritarel.app.data.remote.ApiClient.post
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 顾客（D 端）接口：资料、地址、门店、订单操作、评价与售后。 */
class CustomerApi {
    // —— 资料与地址 ——
    suspend fun dProfile(withAddresses: Boolean = false): DProfileResponse =
        get("/api/d/profile", mapOf("addresses" to withAddresses))

    /**
     * Sent as PUT through post. The reply is returned as undecoded JSON.
     */
    suspend fun updateDProfile(name: String, avatar: String, intro: String): JsonElement =
        post("/api/d/profile", buildJsonObject { put("name", name); put("avatar", avatar); put("intro", intro) }, "PUT")

    suspend fun addresses(): ListResponse<CustomerAddressDto> = get("/api/d/addresses")

    /**
     * id stays at its default of 0 and is still sent, because body() encodes defaults. The reply
     * is decoded as a list response of addresses.
     */
    suspend fun addAddress(name: String, phone: String, region: String, detail: String): ListResponse<CustomerAddressDto> =
        post("/api/d/addresses", body(CustomerAddressDto(name = name, phone = phone, region = region, detail = detail)))

    /**
     * This is a DELETE with no body, and its reply is decoded as a list of addresses as well.
     */
    suspend fun deleteAddress(id: Long): ListResponse<CustomerAddressDto> = post("/api/d/addresses/$id", method = "DELETE")

    // —— 门店 ——
    suspend fun stores(keyword: String = ""): DStoreListResponse = get("/api/d/stores", mapOf("keyword" to keyword))

    /**
     * The scanned token is passed as a query parameter, which the URL builder encodes.
     */
    suspend fun storeQr(token: String): DStoreQrResponse = get("/api/d/stores/qr", mapOf("token" to token))

    /**
     * enterStoreA makes this same request, since it only delegates here.
     */
    suspend fun storeAToken(storeAId: Long): StoreATokenResponse = get("/api/d/stores/$storeAId/token")

    /** 进入妆造店：取其进店凭证。 */
    suspend fun enterStoreA(storeAId: Long): StoreATokenResponse = storeAToken(storeAId)

    suspend fun storeBHome(storeBId: Long): StoreBHomeResponse = get("/api/d/store-b/$storeBId")

    // —— 评价与售后 ——
    suspend fun myReviews(): ListResponse<DReviewItem> = get("/api/d/reviews")

    /**
     * targets are encoded with defaults, so unset stars of 0 and empty subScores are still sent.
     * The path makes this count as an order write.
     */
    suspend fun submitReview(orderId: Long, targets: List<ReviewTargetPayload>): JsonElement =
        post("/api/d/orders/$orderId/reviews", buildJsonObject { put("targets", body(targets)) })

    /**
     * The path contains /orders, so a successful follow-up also broadcasts ordersChanged.
     */
    suspend fun reviewFollowUp(orderId: Long, content: String): JsonElement =
        post("/api/d/orders/$orderId/follow-up", buildJsonObject { put("content", content) })

    suspend fun refunds(): ListResponse<DRefundItem> = get("/api/d/refunds")

    /**
     * orderId is sent as a JSON number, not a string.
     */
    suspend fun applyRefund(orderId: Long, reason: String): JsonElement =
        post("/api/d/refunds", buildJsonObject { put("orderId", orderId); put("reason", reason) })

    // —— 订单详情中的操作 ——
    /** {list:[{action, createdAt, operatorRole, operatorName, content}]}，按时间先后。 */
    suspend fun orderLogs(orderId: Long): JsonElement = get("/api/d/orders/$orderId/logs")

    /**
     * latest is sent as the text true or false.
     */
    suspend fun locationChange(orderId: Long, latest: Boolean): LocationChangeResponse =
        get("/api/d/orders/$orderId/location-change", mapOf("latest" to latest))

    suspend fun applyLocationChange(orderId: Long, name: String, address: String, lat: Double?, lng: Double?, reason: String): JsonElement =
        post("/api/d/orders/$orderId/location-change", buildJsonObject {
            // A null lat or lng is written as JSON null rather than left out.
            put("name", name); put("address", address); put("lat", lat); put("lng", lng); put("reason", reason)
        })

    suspend fun confirmNotices(): ListResponse<ConfirmNoticeDto> = get("/api/d/confirm-notices")

    /**
     * Sent as PUT, and both contact fields are always included, even when blank.
     */
    suspend fun saveContact(orderId: Long, wechat: String, backupPhone: String): JsonElement =
        post("/api/d/orders/$orderId/contact", buildJsonObject {
            put("customerWechat", wechat); put("customerBackupPhone", backupPhone)
        }, "PUT")

    /** mode：negotiate（与摄影师商议，time 为空）或 specific（time 为 yyyy-MM-dd HH:mm）。 */
    suspend fun appointShootTime(orderId: Long, mode: String, time: String): JsonElement =
        post("/api/d/orders/$orderId/shoot-time", buildJsonObject { put("mode", mode); put("time", time) })

    /**
     * This POST has no JSON body, so send supplies an empty one.
     */
    suspend fun withdrawSelfTicket(orderId: Long): JsonElement = post("/api/d/orders/$orderId/withdraw")

    /**
     * The three confirm calls differ only in the step name placed in the path.
     */
    suspend fun confirmMakeup(orderId: Long, payload: SignPayload): JsonElement = confirm(orderId, "confirm_makeup", payload)
    suspend fun confirmComplete(orderId: Long, payload: SignPayload): JsonElement = confirm(orderId, "confirm_complete", payload)
    suspend fun confirmRetouch(orderId: Long, payload: SignPayload): JsonElement = confirm(orderId, "confirm_retouch", payload)

    /**
     * Each sign helper fixes SignPayload's first two arguments to true and passes the signer name
     * and signature data URI unchanged.
     */
    suspend fun signMakeupConfirm(orderId: Long, signerName: String, signatureDataUri: String) =
        confirmMakeup(orderId, SignPayload(true, true, signerName, signatureDataUri))
    suspend fun signCompleteConfirm(orderId: Long, signerName: String, signatureDataUri: String) =
        confirmComplete(orderId, SignPayload(true, true, signerName, signatureDataUri))
    suspend fun signRetouchConfirm(orderId: Long, signerName: String, signatureDataUri: String) =
        confirmRetouch(orderId, SignPayload(true, true, signerName, signatureDataUri))

    /**
     * Posts to /confirm/<step>, with the payload encoded with defaults.
     */
    private suspend fun confirm(orderId: Long, step: String, payload: SignPayload): JsonElement =
        post("/api/d/orders/$orderId/confirm/$step", body(payload))

    // —— 下单 ——
    /** 门店自助套餐下单；回复 {order:{id, …}}。 */
    suspend fun createSelfOrder(
        storeAId: Long, storeAPackageId: Long, name: String, backupPhone: String, wechat: String,
        makeupTime: String, shootLocations: JsonArray,
    ): JsonElement = post("/api/d/self-orders", buildJsonObject {
        // shootLocations is embedded as given, so the caller decides the shape of its elements.
        put("storeAId", storeAId); put("storeAPackageId", storeAPackageId); put("customerName", name)
        put("customerBackupPhone", backupPhone); put("customerWechat", wechat); put("makeupTime", makeupTime)
        put("shootLocations", shootLocations)
    })

    /** 团购核销单；回复 {order:{id, …}}。 */
    suspend fun createSelfTicket(body: JsonObject): JsonElement = post("/api/d/self-tickets", body)

    /**
     * The caller-built body is sent unchanged as a PUT to this ticket's path.
     */
    suspend fun updateSelfTicket(orderId: Long, body: JsonObject): JsonElement = post("/api/d/self-tickets/$orderId", body, "PUT")

    suspend fun recognizeOrder(storeAId: Long, verifyImageUrl: String, accountImageUrl: String): PackageMatch =
        post("/api/d/self-tickets/recognize", buildJsonObject {
            // The verify image URL goes under the key imageUrl, and the account image under
            // accountImageUrl.
            put("storeAId", storeAId); put("imageUrl", verifyImageUrl); put("accountImageUrl", accountImageUrl)
        })
}
