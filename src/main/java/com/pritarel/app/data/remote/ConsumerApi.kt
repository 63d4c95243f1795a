package com.pritarel.app.data.remote

import com.pritarel.app.data.remote.ApiClient.body
import com.pritarel.app.data.remote.ApiClient.post
import com.pritarel.app.ui.customer.RedeemRequest

/** 顾客扫码核销接口。 */
class ConsumerApi {
    /** 扫到的门店码：门店与其线上套餐（价格为字符串）。 */
    suspend fun redeemPreview(req: RedeemRequest): RedeemPreviewResponse = post("/api/consumer/redeem/preview", body(req))
}
