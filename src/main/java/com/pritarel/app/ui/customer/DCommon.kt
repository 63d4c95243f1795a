/*
 * Shared helpers for customer screens. They map rating dimension keys and target codes to Chinese
 * labels and colours, and flatten a JSON rating object into label and score pairs. They decode
 * optional JSON without throwing, and rank or describe an order from its raw status string. They
 * also supply a refresh status row and a pull-to-refresh wrapper. The OrderItem overload derives
 * its makeup flags from whether the makeup timestamps are non-empty. Both refresh composables read
 * the same caller-owned refreshing flag and hand refresh or retry back through callbacks.
 */
package com.pritarel.app.ui.customer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pritarel.app.core.asIntOrZero
import com.pritarel.app.core.decode
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * 客户端公共常量与工具:
 *  - 评分维度中英文标签
 *  - 评分对象映射
 *  - JsonElement.decodeOrNull / dims 解析
 *  - 订单动态文案
 */

// ─── 评分维度标签 ───────────────────────────────────────────────

val D_DIM_LABELS: Map<String, String> = mapOf(
    "shootQuality" to "拍摄质量",
    "retouch" to "修图效果",
    "storeEnv" to "店铺环境",
    "makeupSatisfaction" to "妆造满意程度",
    "makeupArtist" to "化妆师",
    "attitude" to "服务态度",
    "emotionValue" to "情绪价值",
    "poseGuide" to "动作指导",
    "hygiene" to "个人卫生",
)

/**
 * Lookups with a code outside these three keys return null, so callers need their own fallback.
 */
val D_TARGET_LABELS: Map<String, String> = mapOf(
    "B" to "摄影店",
    "A" to "妆造店",
    "C" to "摄影师",
)

/**
 * Same keys as D_TARGET_LABELS; each value is a 0xAARRGGBB long with full alpha.
 */
val D_TARGET_COLORS: Map<String, Long> = mapOf(
    "B" to 0xFF56707E,
    "A" to 0xFF6B5CA5,
    "C" to 0xFF3D7A6A,
)

// 将评分对象展开为 (标签, 分数) 列表：跳过 hidden 中的 key，
// 未在 D_DIM_LABELS 中的维度直接用原 key 作标签。

fun parseDims(
    sub: JsonElement?,
    hidden: List<String> = emptyList<String>(),
): List<Pair<String, Int>> {
    // Null, JsonNull, arrays and primitives are not JsonObject, so they all give an empty list.
    val obj = sub as? JsonObject ?: return emptyList()
    // Pairs follow the object's key order, and nothing is sorted. Example: {"retouch":5,"foo":3}
    // with hidden ["foo"] gives [("修图效果",5)], and with no hidden keys it also gives ("foo",3).
    return obj.mapNotNull { (k, v) ->
        if (hidden.contains(k)) return@mapNotNull null
        val label = D_DIM_LABELS[k] ?: k
        label to asIntOrZero(v)
    }
}

// ─── JsonElement 解码小助手 ─────────────────────────────────────

/** 解码 JsonElement? 到 T?,null/JsonNull 返回 null;失败也返回 null */
fun <T> JsonElement?.decodeOrNull(deserializer: DeserializationStrategy<T>): T? {
    if (this == null || this is JsonNull) return null
    // runCatching swallows any decode exception, so a malformed payload looks the same to callers
    // as a missing one.
    return runCatching { decode(this, deserializer) }.getOrNull()
}

/**
 * Without a distinct JVM name, this function and the extension above would compile to the same
 * static signature and clash.
 */
@JvmName("decodeOrNullOf")
fun <T> decodeOrNull(element: JsonElement?, deserializer: DeserializationStrategy<T>): T? = element.decodeOrNull(deserializer)

// ─── 订单排序权重 ───────────────────────────────────────────────
//
// 数字越小越靠前。
//  0: 进行中的各状态
//  1: 待付款(pending_payment)
//  2: 已完成(completed)
//  3: 其他(默认)

fun dOrderSortRank(status: String): Int = when (status) {
    "arrived", "pending_verify",
    "pending_retouch", "pending_shoot", "pending_dispatch",
    "pending_select", "pending_review" -> 0
    "shooting" -> 0
    "pending_payment" -> 1
    "completed" -> 2
    else -> 3
}

// ─── 订单动态文案 ───────────────────────────────────────────────
//
// 把原始 status 映射成当前进度的提示文案。

fun dOrderDynamicText(
    status: String,
    makeupStarted: Boolean,
    makeupDone: Boolean,
): String = when (status) {
    "pending_payment" -> "线下付款待门店确认；已付款请联系门店核实"
    "arrived" -> "您已到达，等待拍摄开始"
    "pending_verify" -> "门店核验中，请耐心等待"
    "pending_dispatch" -> "门店正在为您安排摄影师"
    "pending_shoot" -> when {
        // makeupStarted false with makeupDone true matches neither branch and falls through to the
        // navigation text.
        makeupStarted && !makeupDone -> "妆造进行中"
        makeupStarted && makeupDone -> "妆面已完成，请签署化妆确认书"
        else -> "待拍摄，可查看拍摄地点导航"
    }
    "shooting" -> "拍摄进行中，完成后请签署确认书"
    "pending_select" -> "拍摄已完成，请前往选片"
    "pending_retouch" -> "精修已完成，请查看并确认效果"
    "pending_review" -> "服务已完成，期待您的评价"
    "completed" -> "订单已完成"
    else -> "订单已取消"
}

// OrderItem 重载:按化妆开始/完成时间是否非空得出 makeupStarted/makeupDone 标志
fun dOrderDynamicText(order: OrderItem): String = dOrderDynamicText(
    status = order.status,
    makeupStarted = order.makeupStartedAt.length > 0,
    makeupDone = order.makeupDoneAt.length > 0,
)

// 订单状态文案来自 Format.kt；这里只替换 pending_payment 的线下付款待确认文案。
fun dCustomerOrderStatusText(order: OrderItem): String =
    if (order.status == "pending_payment") "线下付款待门店确认" else Format.customerOrderStatusText(order)

// ─── 刷新状态栏与下拉刷新容器 ───────────────────────────────────

@Composable
fun DRefreshStatus(
    refreshing: Boolean,
    error: String,
    hasContent: Boolean,
    onRetry: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.rpx()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width the button leaves, which keeps the button
        // at the row's end.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 12.rpx()),
        ) {
            // Refreshing is checked first, so a retry in progress hides the failure wording even
            // when an error is still set.
            val status = when {
                refreshing -> "正在更新..."
                // hasContent decides whether the failure is reported as keeping old data or as a
                // full load failure.
                error.isNotBlank() && hasContent -> "更新失败，已保留上次内容"
                error.isNotBlank() -> "加载失败，请重试"
                else -> "上滑释放刷新查看最新进度"
            }
            // The colour depends only on error, so the updating text is also red while an old
            // error is still present.
            Text(
                status,
                color = if (error.isNotBlank()) Pal.frozenRed else Pal.ink65,
                fontSize = 24.rpxText(),
            )
            if (error.isNotBlank()) {
                Text(
                    error,
                    color = Pal.ink65,
                    fontSize = 22.rpxText(),
                )
            }
        }
        // 48dp 最小触控高度，刷新中禁用
        TextButton(
            onClick = onRetry,
            enabled = !refreshing,
            modifier = Modifier.heightIn(min = 48.dp),
        ) {
            Text("刷新")
        }
    }
}

/**
 * PullToRefreshBox is experimental Material3 API and needs this opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DRefreshContainer(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The box does not change refreshing itself: it calls onRefresh on pull, and its indicator
    // stays until the caller passes false.
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = onRefresh,
        modifier = modifier,
    ) {
        content()
    }
}
