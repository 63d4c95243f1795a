/*
 * Holds the state of a review form for one order: load fetches the order detail, builds one rating
 * card per review target and narrows them to the types the backend reports as pending. Each UI
 * edit changes one card by index through updateTarget, which replaces the whole UiState in the
 * StateFlow. submit checks that at least one card is starred, packs each starred card's stars,
 * dimension scores, trimmed text and data-URI images into payloads, and sends them in one request
 * guarded by the submitting flag. Edits made before load finishes are ignored, because the target
 * list is still empty.
 */
package com.pritarel.app.ui.customer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.PhotographerBrief
import com.pritarel.app.data.model.ReviewTargetPayload
import com.pritarel.app.data.model.StoreBInfo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 评价提交：多对象评分 + 内容 + 图片（data URI）。 */
class DReviewViewModel : ViewModel() {

    /**
     * One rating card. dims holds (key, label) pairs taken from DIM_CONFIG, and subScores maps
     * those keys to scores. A stars value of 0 means the card is unrated and is left out of
     * submission.
     */
    data class TargetState(
        val targetType: String,            // B / A / C
        val targetName: String,
        val dimLabel: String,              // 摄影店 / 妆造店 / 摄影师
        val icon: String,
        val dims: List<Pair<String, String>>,
        val stars: Int = 0,
        val subScores: Map<String, Int> = emptyMap(),
        val content: String = "",
        val images: List<String> = emptyList(),  // dataURI
        val expanded: Boolean = false,
    )

    data class UiState(
        val loading: Boolean = true,
        val targets: List<TargetState> = emptyList(),
        val submitting: Boolean = false,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    companion object {
        val STARS = listOf(1, 2, 3, 4, 5)
        const val MAX_CONTENT = 500
        const val MAX_IMAGES = 3

        /**
         * Keyed by target type, each Triple holds the label, the icon and the dimension (key,
         * label) pairs. buildTarget uses getValue, which throws for any type not listed, so only
         * B, A and C can be built.
         */
        private val DIM_CONFIG: Map<String, Triple<String, String, List<Pair<String, String>>>> = mapOf(
            "B" to Triple("摄影店", "🏢", listOf(
                "shootQuality" to "拍摄质量", "retouch" to "修图效果", "storeEnv" to "店铺环境")),
            "A" to Triple("妆造店", "💄", listOf(
                "makeupSatisfaction" to "妆造满意程度", "makeupArtist" to "化妆师", "attitude" to "服务态度")),
            "C" to Triple("摄影师", "📷", listOf(
                "emotionValue" to "情绪价值", "poseGuide" to "动作指导", "hygiene" to "个人卫生")),
        )

        private fun buildTarget(type: String, name: String): TargetState {
            val (dimLabel, icon, dims) = DIM_CONFIG.getValue(type)
            // A blank name falls back to the type label.
            return TargetState(type, name.ifBlank { dimLabel }, dimLabel, icon, dims)
        }
    }

    /**
     * On success the new card list replaces the old one, discarding any edits already made to it.
     */
    fun load(orderId: Long) {
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            try {
                val d = ServiceLocator.ordersApi.detail(orderId)
                val order = d.order
                val storeB = decodeOrNull(d.storeB, StoreBInfo.serializer())
                val photographer = decodeOrNull(d.photographer, PhotographerBrief.serializer())
                val built = ArrayList<TargetState>()
                built.add(buildTarget("B", storeB?.name ?: "摄影店"))
                // A null or 0 storeAId means no makeup store, so no A card is built.
                if ((order.storeAId ?: 0L) > 0) {
                    built.add(buildTarget("A", order.storeAName.ifBlank { "妆造店" }))
                }
                if (photographer != null) {
                    built.add(buildTarget("C", photographer.name.ifBlank { "摄影师" }))
                }
                // 仅展示后端 pending 的待评对象；无 pending 数据时展示全部对象
                val pending = d.reviewInfo?.pending?.map { it.type }?.toSet()
                // If pending is null, every built card is kept; an empty pending list leaves no
                // cards at all. For example, built B, A, C with pending {C} keeps only C.
                val targets = if (pending != null) built.filter { it.targetType in pending } else built
                _state.update { it.copy(loading = false, targets = targets) }
            } catch (_: Exception) {
                // On failure the previous targets stay as they are and only the loading flag is
                // cleared.
                _state.update { it.copy(loading = false) }
            }
        }
    }

    fun toggleExpanded(tidx: Int) {
        updateTarget(tidx) { it.copy(expanded = !it.expanded) }
    }

    fun pickStar(tidx: Int, star: Int) {
        updateTarget(tidx) { it.copy(stars = star) }
    }

    fun pickSub(tidx: Int, key: String, score: Int) {
        // Scoring the same key again overwrites its earlier score.
        updateTarget(tidx) { it.copy(subScores = it.subScores + (key to score)) }
    }

    fun setContent(tidx: Int, value: String) {
        updateTarget(tidx) { it.copy(content = value.take(MAX_CONTENT)) }
    }

    fun addImages(tidx: Int, dataUris: List<String>) {
        if (dataUris.isEmpty()) return
        // New images are appended and the list is cut to three. With 2 images stored and 2 picked,
        // only the first new one is kept.
        updateTarget(tidx) { it.copy(images = (it.images + dataUris).take(MAX_IMAGES)) }
    }

    fun removeImage(tidx: Int, index: Int) {
        // An index out of range removes nothing.
        updateTarget(tidx) { t -> t.copy(images = t.images.filterIndexed { k, _ -> k != index }) }
    }

    // 下标越界时不修改状态
    private inline fun updateTarget(tidx: Int, transform: (TargetState) -> TargetState) {
        // StateFlow.update may run this lambda more than once under contention, so transform must
        // only build a new value.
        _state.update { s ->
            if (tidx < 0 || tidx >= s.targets.size) s
            else s.copy(targets = s.targets.mapIndexed { i, t -> if (i == tidx) transform(t) else t })
        }
    }

    fun submit(orderId: Long, onSuccess: () -> Unit) {
        val s = _state.value
        // Reads a snapshot of the state, so a second tap while a request is in flight returns
        // here.
        if (s.submitting) return
        val rated = s.targets.filter { it.stars > 0 }
        if (rated.isEmpty()) { AppEvents.toast("请至少为一个对象评分"); return }
        // 内容字数校验
        rated.firstOrNull { it.content.length > MAX_CONTENT }?.let {
            AppEvents.toast("${it.targetName}评价不能超过 $MAX_CONTENT 字"); return
        }
        // 组装 ReviewTarget（只提交有评分的对象；sub_scores 为各维度分数对象）
        val reviewTargets = s.targets.filter { it.stars >= 1 }.map { t ->
            ReviewTargetPayload(
                targetType = t.targetType,
                stars = t.stars,
                subScores = buildJsonObject {
                    // Only keys defined in dims are sent, in dims order. Unscored dimensions are
                    // omitted rather than sent as 0.
                    t.dims.forEach { (key, _) -> t.subScores[key]?.let { put(key, it) } }
                },
                content = t.content.trim(),
                images = t.images,  // 已是 dataURI
            )
        }
        // Set before launching, so a repeat call sees submitting already true.
        _state.update { it.copy(submitting = true) }
        viewModelScope.launch {
            try {
                ServiceLocator.customerApi.submitReview(orderId, reviewTargets)
                AppEvents.toast("评价成功")
                onSuccess()
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                // 失败时提示原因，提交态由 finally 复位
                AppEvents.toast(e.message ?: "评价提交失败，请重试")
            } finally {
                // Runs after success, failure and cancellation alike, so the form unlocks in every
                // case, including after onSuccess.
                _state.update { it.copy(submitting = false) }
            }
        }
    }
}
