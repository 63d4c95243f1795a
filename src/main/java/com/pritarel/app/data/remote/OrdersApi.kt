/*
 * Wraps the order list, detail, verify-resubmit and redeem calls over ApiClient. Both post calls
 * hit /orders paths, so a success also broadcasts ordersChanged to the order screens.
 */
package com.pritarel.app.data.remote

import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.data.remote.ApiClient.body
import com.pritarel.app.data.remote.ApiClient.get
import com.pritarel.app.data.remote.ApiClient.post
import com.pritarel.app.ui.customer.DRedeemRequest
import com.pritarel.app.ui.customer.ResubmitVerifyRequest

/** 订单接口：列表、详情、团购核销下单与重新提交核验。 */
class OrdersApi {
    /** 当前顾客的订单，按创建时间排序（sort：desc / asc）。 */
    suspend fun list(sort: String = "desc", my: Boolean = true): ListResponse<OrderItem> =
        get("/api/orders", mapOf("sort" to sort, "mine" to my))

    /**
     * The order id is placed in the path, and the reply is decoded as OrderDetailResponse.
     */
    suspend fun detail(orderId: Long): OrderDetailResponse = get("/api/orders/$orderId")

    /**
     * The request is encoded with default values included, and the reply is decoded as
     * OrderIdResponse.
     */
    suspend fun resubmitVerify(orderId: Long, req: ResubmitVerifyRequest): OrderIdResponse =
        post("/api/orders/$orderId/resubmit-verify", body(req))

    /**
     * Creates the order from a redeem request encoded with defaults, and returns the decoded
     * order-id reply.
     */
    suspend fun dRedeem(req: DRedeemRequest): OrderIdResponse = post("/api/orders/d-redeem", body(req))
}
