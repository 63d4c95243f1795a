/*
 * Holds the models for a store QR lookup reply. Every field has a default, so keys missing from
 * the reply still decode.
 */
package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 门店二维码解析结果：门店、是否接单、自助套餐、服务类型文案与线上（团购）套餐。 */
@Serializable
data class DStoreQrResponse(
    val store: DStoreInfo = DStoreInfo(),
    val open: Boolean = false,
    val selfPackages: List<DSelfPackage> = emptyList(),
    val serviceTypes: List<ServiceTypeOption> = emptyList(),
    val packages: List<DOnlinePackage> = emptyList()
)

@Serializable
data class ServiceTypeOption(
    val value: String = "",
    val label: String = ""
)
