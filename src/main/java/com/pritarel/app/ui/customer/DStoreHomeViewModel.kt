package com.pritarel.app.ui.customer

import com.pritarel.app.ui.customer.city.CityData

/** 从地址字符串里抽市名；未识别返回空串。 */
fun cityOf(address: String): String = CityData.cityFromText(address) ?: ""
