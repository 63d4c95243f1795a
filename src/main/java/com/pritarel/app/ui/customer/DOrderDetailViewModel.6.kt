package com.pritarel.app.ui.customer

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.asDoubleOrZero
import com.pritarel.app.core.asLongOrZero
import com.pritarel.app.core.asStringOrEmpty
import com.pritarel.app.core.asStringOrNull
import com.pritarel.app.core.fieldOrNull
import com.pritarel.app.data.model.DeliveryPhoto
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.data.model.PackageLocationDto
import com.pritarel.app.data.model.PhotographerBrief
import com.pritarel.app.data.model.StoreBInfo
import com.pritarel.app.util.Format
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * 客户端订单详情页 ViewModel
 */
class DOrderDetailViewModel : ViewModel() {

    // ==================== 保存交付照片（共享到相册） ====================

    private val deliverySaver = DeliverySaver(viewModelScope)

    companion object {
        // 时间线 action → (标题, 说明文字)
        private val TIMELINE_META: Map<String, Pair<String, String>>
    }

    private fun buildTimeline(raw: JsonElement): List<TimelineNode> {
        // A missing or non-array "list" is treated as an empty timeline, and non-object entries
        // are dropped.
        val list = (raw as? JsonObject)?.get("list") as? JsonArray ?: JsonArray(emptyList())
        val nodes = list.mapNotNull { itemEl ->
            val item = itemEl as? JsonObject ?: return@mapNotNull null
            val action = (item["action"] as? JsonPrimitive)?.contentOrNull ?: ""
            val meta = TIMELINE_META[action]
            // Turns an ISO timestamp such as "yyyy-MM-ddTHH:mm:ss.SSS+08:00" into "yyyy-MM-dd
            // HH:mm:ss" by keeping the first 19 characters.
            val createdAt = ((item["createdAt"] as? JsonPrimitive)?.contentOrNull ?: "")
                .replace("T", " ").take(19)
            val opRole = (item["operatorRole"] as? JsonPrimitive)?.contentOrNull ?: ""
            val opName = (item["operatorName"] as? JsonPrimitive)?.contentOrNull ?: ""
            TimelineNode(
                action = meta?.first ?: action,
                createdAt = createdAt,
                content = (item["content"] as? JsonPrimitive)?.contentOrNull ?: "",
                operatorName = if (opRole == "D") "您" else opName,
                actionText = meta?.second ?: "",
            )
        }.reversed() // 反转接口返回顺序

        // When the list is empty, two nodes are built from the loaded order instead; with no order
        // loaded the result is empty.
        if (nodes.isNotEmpty()) return nodes
        val order = _state.value.order ?: return emptyList()
        val status = Format.dreamerOrderStatusText(order).ifBlank { "订单进行中" }
        // Newest node first, matching the reversed list above.
        return listOf(
            TimelineNode(status, order.updatedAt.replace("T", " ").take(19), "当前订单状态", "", ""),
            TimelineNode("提交订单", order.createdAt.replace("T", " ").take(19), "", "您", "下单"),
        )
    }

    // ==================== 拍摄地点 ====================

    /**
     * 拍摄地点解析：shootLocations 为非空数组时逐项展示，否则取 shootLocation 单对象
     */
    private fun buildShootLocations(
        order: OrderItem,
        pkgLocations: List<PackageLocationDto>,
    ): List<LocRow> {
        val rawArr = order.shootLocations
        // A JsonNull shootLocation counts as absent, so an empty array plus a null object falls
        // through to the hint row.
        val rawObj = order.shootLocation.takeUnless { it is JsonNull }
        val items: List<JsonElement> = when {
            // The array is used only when it is non-empty; otherwise the single object is used.
            rawArr is JsonArray && rawArr.isNotEmpty() -> rawArr.toList()
            rawObj != null -> listOf(rawObj)
            else -> emptyList()
        }

        if (items.isNotEmpty()) {
            return items.map { el ->
                val o = el as? JsonObject
                LocRow(
                    text = Format.locationText(el),
                    name = asStringOrEmpty(o.fieldOrNull("name")),
                    address = asStringOrEmpty(o.fieldOrNull("address")),
                    // 缺 lat/lng 时保持 null
                    lat = o.fieldOrNull("lat")?.takeUnless { it is JsonNull }?.let { asDoubleOrZero(it) },
                    lng = o.fieldOrNull("lng")?.takeUnless { it is JsonNull }?.let { asDoubleOrZero(it) },
                )
            }
        }
        // shootLocation 与 shootLocations 都为空时，只展示一行提示
        return listOf(
            LocRow("拍摄地点以下单确认为准，如有疑问请联系摄影店", "", "", null, null)
        )
    }

    // ==================== 评价树 ====================

    /** 构建评价链：A → B → C */
    private fun buildReviewDisplays(
        order: OrderItem,
        storeB: StoreBInfo?,
        photographer: PhotographerBrief?,
        reviews: JsonElement,
    ): Pair<List<ReviewDisplay>, List<ReviewDisplay>> {
        val reviewList = (reviews as? JsonArray)
        val reviewsByType = mutableMapOf<String, JsonObject>()
        reviewList?.forEach { el ->
            val o = el as? JsonObject ?: return@forEach
            val targetType = asStringOrEmpty(o.fieldOrNull("targetType"))
            // Only one review is kept per targetType; a later entry with the same type replaces an
            // earlier one.
            reviewsByType[targetType] = o
        }

        val storeAName = order.storeAName
        // A blank name from storeB falls back to the name stored on the order.
        val storeBName = storeB?.name?.takeIf { it.isNotBlank() } ?: order.storeBName
        val photographerName = photographer?.name ?: ""

        // 组装单条评价展示；hiddenDims 一并交给 parseDims 筛选维度
        fun decorate(o: JsonObject?, label: String, targetName: String): ReviewDisplay? {
            if (o == null) return null
            val imgs = (o.fieldOrNull("images") as? JsonArray)?.mapNotNull { asStringOrNull(it) } ?: emptyList()
            val id = asLongOrZero(o.fieldOrNull("id"))
            // String stars parse directly ("4" gives 4). Otherwise the double value is truncated
            // toward zero, so 4.5 gives 4.
            val stars = asStringOrEmpty(o.fieldOrNull("stars")).toIntOrNull()
                ?: asDoubleOrZero(o.fieldOrNull("stars")).toInt()
            return ReviewDisplay(
                id = id,
                fromType = label,
                fromName = targetName,
                stars = stars,
                subRatings = parseDims(
                    o.fieldOrNull("subRatings"),
                    (o.fieldOrNull("hiddenDims") as? JsonArray)?.map { it.toString().trim('"') } ?: emptyList(),
                ),
                content = asStringOrEmpty(o.fieldOrNull("content")),
                images = imgs,
                replyContent = asStringOrEmpty(o.fieldOrNull("reply")),
            )
        }

        // 顺序：A(妆造) → B(摄影) → C(摄影师)；A 缺失时从 B 开始，B 也缺失时从 C 开始
        val aDis = decorate(reviewsByType["A"], "妆造评价", storeAName)
        val bDis = decorate(reviewsByType["B"], "摄影评价", storeBName)
        val cDis = decorate(reviewsByType["C"], "摄影师评价", photographerName)
        // 链结构：父.child = bDis → cDis
        val bWithChild = bDis?.copy(child = cDis)
        val aWithChild = aDis?.copy(child = bWithChild)
        // all：各评价节点；flat：从首节点沿 child 展开并标注 depth
        val all = listOfNotNull(aWithChild, bWithChild, cDis)
        val flat = mutableListOf<ReviewDisplay>()
        // The walk starts at the first node present, in the order A, B, C.
        val first = aWithChild ?: bWithChild ?: cDis
        fun walk(disp: ReviewDisplay?, depth: Int) {
            if (disp == null) return
            flat.add(disp.copy(depth = depth))
            walk(disp.child, depth + 1)
        }
        // Depths are 0, 1 and 2 down the chain.
        walk(first, 0)
        return all to flat
    }

    // ==================== 评价弹窗提示 ====================

    fun dismissReviewPrompt() {
        _state.update {
            it.copy(
                reviewPrompt = null,
            )
        }
    }

    // ==================== 投诉 ====================

    internal fun stepToReviewType(step: String?): String = when (step) {
        "confirm_complete" -> "C"
        "confirm_makeup" -> "A"
        else -> "B"
    }

    // ==================== 卡片展开 ====================

    fun toggleCard(key: String) {
        _state.update {
            // A key that is not in the map counts as collapsed, so the first toggle opens the
            // card. openMapTouched records every key the user has changed.
            val current = it.openMap[key] ?: false
            it.copy(openMap = it.openMap + (key to !current), openMapTouched = it.openMapTouched + key)
        }
    }

    // 展开指定卡片（已展开则 no-op）
    fun expandCard(key: String) {
        _state.update {
            // Returns the same state when the card is already open, so the key is not added to
            // openMapTouched.
            if (it.openMap[key] == true) it
            else it.copy(openMap = it.openMap + (key to true), openMapTouched = it.openMapTouched + key)
        }
    }

    // 按订单状态给出各卡片的默认展开状态
    private fun buildOpenMap(order: OrderItem, showMakeupConfirm: Boolean, makeupConfirmed: Boolean, hasPendingReview: Boolean, hasDelivery: Boolean): Map<String, Boolean> {
        // An unknown status makes no card active, but "services" still opens.
        val active = when (order.status) {
            "pending_shoot" -> if (showMakeupConfirm && !makeupConfirmed) "makeup" else "shoot"
            "arrived", "shooting" -> "shoot"
            "pending_select", "pending_retouch" -> "delivery"
            "pending_review", "completed" -> if (hasPendingReview) "review" else "myReviews"
            else -> ""
        }
        return mapOf(
            "services" to true,
            "shoot" to (active == "shoot"),
            "supply" to false,
            "makeup" to (active == "makeup"),
            "makeupConfirm" to (active == "makeup" || (showMakeupConfirm && !makeupConfirmed)),
            "photographer" to false,
            "delivery" to (active == "delivery" || hasDelivery),
            "review" to (active == "review" || hasPendingReview),
            "sign" to false,
            "myReviews" to (active == "myReviews"),
        )
    }

    // ==================== 交付照片 ====================

    fun downloadDeliveries(context: Context, order: OrderItem, only: String?) {
        // Ignores repeated taps while a save is running. Any `only` other than "negative" or
        // "retouched", including null, saves both lists.
        if (_state.value.savingDelivery) return
        val dels = _state.value.deliveries ?: return
        val urls = when (only) {
            "negative" -> dels.negative.map { it.url }
            "retouched" -> dels.retouched.map { it.url }
            else -> dels.negative.map { it.url } + dels.retouched.map { it.url }
        }
        saveDeliveryUrls(context, order, urls)
    }

    fun downloadDeliveryPhoto(context: Context, order: OrderItem, photo: DeliveryPhoto) {
        saveDeliveryUrls(context, order, listOf(photo.url))
    }

    // 保存交付照片到系统相册：委托 DeliverySaver；列表为空或正在保存时 no-op
    private fun saveDeliveryUrls(context: Context, order: OrderItem, urls: List<String>) {
        // Also checks the saver's own flag, which covers single-photo saves that skip the state
        // check.
        if (urls.isEmpty() || deliverySaver.saving) return
        // Reloads only after a successful save.
        deliverySaver.save(context, order.orderNo, urls) { succeeded, _ ->
            if (succeeded) load()
        }
    }

}
