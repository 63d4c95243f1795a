/*
 * Formatting helpers for money, times, locations and status labels. Times stay strings:
 * formatDateTime cuts ISO text to minutes, shootTimeText builds on it, and isPast and addHoursText
 * share the same fixed pattern, so string order matches time order.
 */
package com.pritarel.app.util

import com.pritarel.app.core.asStringOrEmpty
import com.pritarel.app.core.fieldOrNull
import com.pritarel.app.data.model.OrderItem
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** 金额、时间与状态文案。时间一律为补零定长的 "yyyy-MM-dd HH:mm"，调用方按字符串比较先后。 */
object Format {
    private const val DATE_TIME = "yyyy-MM-dd HH:mm"

    /**
     * A status missing from this map gives an empty label through orEmpty in
     * dreamerOrderStatusText.
     */
    private val ORDER_STATUS_TEXT = mapOf(
        "pending_payment" to "待付款",
        "pending_verify" to "待核验",
        "pending_dispatch" to "待派单",
        "pending_shoot" to "待拍摄",
        "arrived" to "已到店",
        "shooting" to "拍摄中",
        "pending_select" to "待选片",
        "pending_retouch" to "待确认精修",
        "pending_review" to "待评价",
        "completed" to "已完成",
        "cancelled" to "已取消",
    )

    /**
     * A new formatter on every call, because SimpleDateFormat is not thread-safe; Locale.US keeps
     * the digits ASCII.
     */
    private fun fmt(pattern: String) = SimpleDateFormat(pattern, Locale.US)

    /**
     * Locale.US forces a dot decimal separator, so 12.5 becomes ¥12.50.
     */
    fun formatMoney(amount: Double): String = "¥" + String.format(Locale.US, "%.2f", amount)

    /** 空为待定；"… 00:00" 只定了日期。 */
    fun shootTimeText(time: String?): String {
        // A null time becomes blank. "2030-01-02T00:00:00" becomes "2030-01-02 00:00", which
        // matches the date-only branch.
        val t = formatDateTime(time.orEmpty())
        return when {
            t.isBlank() -> "待定"
            // take(10) keeps exactly the "yyyy-MM-dd" part.
            t.endsWith(" 00:00") -> t.take(10) + " 时间待定"
            else -> t
        }
    }

    fun todayStr(): String = fmt("yyyy-MM-dd").format(Date())

    fun nowHHmm(): String = fmt("HH:mm").format(Date())

    /** "yyyy-MM-dd HH:mm" 早于此刻；无法解析时为 false。 */
    fun isPast(time: String): Boolean =
        runCatching { fmt(DATE_TIME).parse(time.trim())!!.time < System.currentTimeMillis() }.getOrDefault(false)

    fun addHoursText(hours: Int): String {
        // Uses the local time zone and rolls the date past midnight; at 23:30 with hours 2 it
        // gives the next day at 01:30.
        val c = Calendar.getInstance()
        c.add(Calendar.HOUR_OF_DAY, hours)
        return fmt(DATE_TIME).format(c.time)
    }

    /** ISO 时间（"yyyy-MM-ddTHH:mm:ss…"）取到分钟："yyyy-MM-dd HH:mm"。 */
    fun formatDateTime(time: String): String = time.trim().replace("T", " ").take(16)

    /** 地点 JSON：名称与地址；只有 online 标记时为线上。 */
    fun locationText(location: JsonElement): String {
        // A non-object value goes through asStringOrEmpty instead of the field lookup.
        if (location !is JsonObject) return asStringOrEmpty(location)
        // Blank parts are dropped and equal parts collapse, so name "A" with address "B" gives "A
        // · B" and equal values show once.
        val text = listOf(location.fieldOrNull("name").asStringOrEmpty(), location.fieldOrNull("address").asStringOrEmpty())
            .filter { it.isNotBlank() }.distinct().joinToString(" · ")
        // Compares the element's JSON text, so only a bare true matches; a string "true" prints
        // with quotes and does not match.
        return text.ifBlank { if (location.fieldOrNull("online")?.toString() == "true") "线上" else "" }
    }

    /** 订单标签文案；未知状态显示原值。 */
    fun customerOrderStatusText(order: OrderItem): String = dreamerOrderStatusText(order).ifBlank { order.status }

    /** D 端（顾客）订单状态文案；未知状态为空串。 */
    fun dreamerOrderStatusText(order: OrderItem): String =
        if (order.status == "pending_verify" && order.verifyStatus == "rejected") "核验未通过"
        else ORDER_STATUS_TEXT[order.status].orEmpty()

    /** 退款依次经妆造店、摄影店审核。 */
    fun refundStatusText(status: String): String = when (status) {
        "pending" -> "待妆造店审核"
        "a_approved" -> "待摄影店审核"
        "approved" -> "已退款"
        "rejected" -> "已拒绝"
        else -> "已关闭"
    }
}
