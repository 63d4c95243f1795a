/*
 * Fetches the customer's reviews with customerApi.myReviews, turns each DReviewItem into a
 * ReviewRow ready for display, and publishes the result as one UiState through a StateFlow. load()
 * is the only entry point, and the refreshing flag in the shared state stops it from running twice
 * at once.
 */
package com.pritarel.app.ui.customer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.DReviewItem
import com.pritarel.app.util.Format
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 我的评价列表。
 */
class DMyReviewsViewModel : ViewModel() {

    data class ReviewRow(
        val id: Long,
        /** 评价对象名称，为空时取对象类型的标签。 */
        val targetLabel: String,
        val targetColor: Long,
        val stars: Int,
        val dims: List<Pair<String, Int>>,
        val content: String,
        val images: List<String>,
        /** 门店名 · 套餐名 · 拍摄时间，空项省略。 */
        val orderText: String,
        val reply: String
    )

    data class UiState(
        val loading: Boolean = true,
        val refreshing: Boolean = false,
        val loadError: String = "",
        val count: Int = 0,
        val reviews: List<ReviewRow> = emptyList()
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    fun load() {
        /**
         * A call made while a fetch is in flight returns at once, so fetches never overlap.
         */
        if (_state.value.refreshing) return
        /**
         * The full loading state shows only when there are no rows yet; a refresh keeps the old
         * rows on screen.
         */
        _state.update { it.copy(loading = it.reviews.isEmpty(), refreshing = true, loadError = "") }
        viewModelScope.launch {
            try {
                val data = ServiceLocator.customerApi.myReviews()
                val rows = data.list.map { it.toRow() }
                _state.update { it.copy(loading = false, count = data.count, reviews = rows) }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope is not shown as a load error.
                throw e
            } catch (e: Exception) {
                // On failure the earlier rows and count are kept, and only the message changes.
                _state.update { it.copy(loadError = e.message ?: "评价加载失败，请重试") }
            } finally {
                // This runs on success, failure and cancellation, so both flags always end up
                // cleared.
                _state.update { it.copy(loading = false, refreshing = false) }
            }
        }
    }

    private fun DReviewItem.toRow(): ReviewRow {
        val o = order
        // Blank parts are dropped: store "A", a blank package and shoot time "T" give "A · T".
        val orderText = listOf(
            o?.storeBName ?: "",
            o?.packageName ?: "",
            Format.shootTimeText(o?.shootTime)
        ).filter { it.isNotBlank() }.joinToString(" · ")
        return ReviewRow(
            id = id,
            targetLabel = targetName.takeIf { it.isNotBlank() }
                ?: D_TARGET_LABELS[targetType] ?: targetType,
            targetColor = D_TARGET_COLORS[targetType] ?: 0xFF666666L,
            stars = stars,
            dims = parseDims(subRatings),
            content = content.trim(),
            images = images,
            orderText = orderText,
            reply = reply.trim()
        )
    }
}
