/*
 * Checks the Format helpers: money text, order and refund status labels, time and location text
 * built from JSON. Most checks compare fixed inputs with exact outputs. clockHelpers reads the
 * current clock, so it checks only shapes, order and whether a time is past.
 */
package com.pritarel.app.util

import com.pritarel.app.core.AppJson
import com.pritarel.app.data.model.OrderItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FormatTest {
    @Test
    fun money() {
        assertEquals("¥199.00", Format.formatMoney(199.0))
        assertEquals("¥12.50", Format.formatMoney(12.5))
        assertEquals("¥0.00", Format.formatMoney(0.0))
    }

    @Test
    fun orderStatusTexts() {
        val expected = mapOf(
            "pending_payment" to "待付款", "pending_verify" to "待核验", "pending_dispatch" to "待派单",
            "pending_shoot" to "待拍摄", "arrived" to "已到店", "shooting" to "拍摄中", "pending_select" to "待选片",
            "pending_retouch" to "待确认精修", "pending_review" to "待评价", "completed" to "已完成", "cancelled" to "已取消",
        )
        expected.forEach { (status, text) ->
            assertEquals(text, Format.customerOrderStatusText(OrderItem(status = status)))
            assertEquals(text, Format.dreamerOrderStatusText(OrderItem(status = status)))
        }
        val rejected = OrderItem(status = "pending_verify", verifyStatus = "rejected")
        // A rejected verifyStatus overrides the pending_verify text in both helpers.
        assertEquals("核验未通过", Format.customerOrderStatusText(rejected))
        assertEquals("核验未通过", Format.dreamerOrderStatusText(rejected))
        // 未知状态：标签显示原值，D 端文案为空（由调用方兜底）
        assertEquals("frozen", Format.customerOrderStatusText(OrderItem(status = "frozen")))
        assertEquals("", Format.dreamerOrderStatusText(OrderItem(status = "frozen")))
    }

    @Test
    fun refundStatusTexts() {
        assertEquals("待妆造店审核", Format.refundStatusText("pending"))
        assertEquals("待摄影店审核", Format.refundStatusText("a_approved"))
        assertEquals("已退款", Format.refundStatusText("approved"))
        assertEquals("已拒绝", Format.refundStatusText("rejected"))
        // Any refund status not listed above reads as closed.
        assertEquals("已关闭", Format.refundStatusText("whatever"))
    }

    @Test
    fun clockHelpers() {
        // todayStr is expected in yyyy-MM-dd form for the current date.
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()), Format.todayStr())
        assertTrue(Format.nowHHmm().matches(Regex("""\d{2}:\d{2}""")))
        val soon = Format.addHoursText(1)
        val later = Format.addHoursText(24)
        assertTrue(soon.matches(Regex("""\d{4}-\d{2}-\d{2} \d{2}:\d{2}""")))
        // 调用方按字符串比较先后
        assertTrue(soon < later)
        // With zero hours added, the first ten characters are today's date.
        assertEquals(Format.todayStr(), Format.addHoursText(0).take(10))
        assertFalse(Format.isPast(soon))
        assertTrue(Format.isPast(Format.addHoursText(-1)))
        assertTrue(Format.isPast("2020-01-01 08:00"))
        // Text that is not a time counts as not past.
        assertFalse(Format.isPast("not a time"))
    }

    @Test
    fun timeTexts() {
        // An ISO time with seconds, milliseconds and offset is shown as date and minute; a time
        // already in that short form is kept.
        assertEquals("2024-05-01 14:30", Format.formatDateTime("2024-05-01T14:30:15.000+08:00"))
        assertEquals("2024-05-01 14:30", Format.formatDateTime("2024-05-01 14:30"))
        assertEquals("2024-05-01 14:30", Format.shootTimeText("2024-05-01 14:30"))
        // A midnight time is shown as the date with the time still to be set.
        assertEquals("2024-05-01 时间待定", Format.shootTimeText("2024-05-01 00:00"))
        // Empty and null both give the same placeholder.
        assertEquals("待定", Format.shootTimeText(""))
        assertEquals("待定", Format.shootTimeText(null))
    }

    @Test
    fun locationTexts() {
        fun loc(json: String) = Format.locationText(AppJson.parseToJsonElement(json))
        // Name and address are joined with " · "; other keys such as lat are ignored.
        assertEquals("西湖店 · 杭州市西湖区 1 号", loc("""{"name":"西湖店","address":"杭州市西湖区 1 号","lat":30.2}"""))
        // An empty address leaves the name on its own.
        assertEquals("西湖店", loc("""{"name":"西湖店","address":""}"""))
        assertEquals("线上", loc("""{"online":true}"""))
        // online false with no name or address gives empty text.
        assertEquals("", loc("""{"online":false}"""))
        // A plain JSON string is shown as it is, and JsonNull gives empty text.
        assertEquals("湖滨路", Format.locationText(JsonPrimitive("湖滨路")))
        assertEquals("", Format.locationText(JsonNull))
    }
}
