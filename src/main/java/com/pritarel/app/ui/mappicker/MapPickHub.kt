/*
 * One-shot relay for a map pick result (null when nothing was chosen), plus JSON encoding of a
 * starting location.
 */
package com.pritarel.app.ui.mappicker

import org.json.JSONObject

/** 用于传递地图选点结果 */
object MapPickHub {
    var onResult: ((LocationPick?) -> Unit)? = null

    /**
     * Renamed for the JVM because the onResult property's setter already has this signature.
     */
    @JvmName("registerOnResult")
    fun setOnResult(cb: (LocationPick?) -> Unit) {
        onResult = cb
    }

    /** 下发 LocationPick（离开未选时为 null）给一次性回调 */
    fun submit(pick: LocationPick?) {
        val cb = onResult
        // Cleared before invoking, so each registration fires once.
        onResult = null
        cb?.invoke(pick)
    }

    /** 把初始位置编码为 JSON；坐标缺失或为 (0, 0) 时返回 null */
    fun initialJson(lat: Double?, lng: Double?, name: String?, address: String?): String? {
        if (lat == null || lng == null) return null
        if (lat == 0.0 && lng == 0.0) return null
        val o = JSONObject()
        o.put("lat", lat)
        o.put("lng", lng)
        o.put("name", name ?: "")
        o.put("address", address ?: "")
        return o.toString()
    }
}
