package com.pritarel.app.ui.customer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.data.remote.CustomerApi
import com.pritarel.app.ui.nav.Route
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DOrderDetailViewModel : ViewModel() {

    private val customerApi: CustomerApi = ServiceLocator.customerApi

    val state: StateFlow<UiState> = _state.asStateFlow()

    data class ProgressStage(
        val label: String,
        val state: Int,
    )

    data class LocRow(
        val text: String,
        val name: String,
        val address: String,
        val lat: Double?,
        val lng: Double?,
    )

    /**
     * Returns six stages, each with state 2 for done, 1 for in progress and 0 for not started. For
     * non-makeup orders the makeup slot has a blank label and state 0.
     */
    private fun buildProgress(
        order: OrderItem,
        showMakeupConfirm: Boolean,
        makeupConfirmed: Boolean,
    ): List<ProgressStage> {
        val isMakeupService = order.serviceType == "makeup" || order.serviceType == "both"
        // Index of the stage in progress. An unknown status gives -1, so every stage stays not
        // started (0).
        val currentIndex = when (order.status) {
            "pending_payment" -> 0
            "pending_dispatch" -> 0
            "pending_verify" -> 0
            "pending_shoot" -> {
                // 妆造待确认或已开始妆造但未确认时阶段1仍是进行中；否则进入阶段2
                if (!showMakeupConfirm && (makeupConfirmed || order.makeupStartedAt.isEmpty())) 2 else 1
            }
            "shooting" -> 2
            "arrived" -> 2
            "pending_select" -> 3
            "pending_retouch" -> 4
            "pending_review" -> 5
            "completed" -> 6
            else -> -1
        }
        // 下单→妆造→拍摄→选片→精修→评价；非妆造订单的妆造阶段留空
        return listOf("下单", "妆造", "拍摄", "选片", "精修", "评价").mapIndexed { i, label ->
            if (!isMakeupService && i == 1) ProgressStage("", 0)
            else ProgressStage(
                label,
                when {
                    // A completed order marks every stage done (2), whatever its index.
                    order.status == "completed" -> 2
                    i < currentIndex -> 2; i == currentIndex -> 1; else -> 0
                },
            )
        }
    }

    fun addFollowUp(content: String, onResult: (Boolean, String) -> Unit) {
        // With no order loaded, this returns without ever calling onResult.
        val orderId = _state.value.order?.id ?: return
        viewModelScope.launch {
            runCatching { customerApi.reviewFollowUp(orderId, content) }
                .onSuccess {
                    // Keeps the submitted text as the draft and clears any earlier action error.
                    _state.update { it.copy(reviewDraft = content, actionError = "") }
                    onResult(true, "追评已提交")
                }
                .onFailure { onResult(false, it.message ?: "追评失败") }
        }
    }

    fun enterStoreA() {
        val storeA = _state.value.storeA ?: return
        viewModelScope.launch {
            // A failure without a message shows no toast.
            runCatching { customerApi.enterStoreA(storeA.id) }
                .onFailure { e -> e.message?.let { AppEvents.toast(it) } }
        }
    }

    fun navigateToStoreA() {
        val store = _state.value.storeA ?: return
        val lat = store.lat
        val lng = store.lng
        // Preview needs both coordinates. A blank store name falls back to a generic label.
        if (lat != null && lng != null) {
            ServiceLocator.navigator.push(
                Route.LocationPreview(
                    name = store.name.ifBlank { "妆造店" },
                    lat = lat, lng = lng,
                ),
            )
        } else {
            AppEvents.toast("该店铺未设置定位，无法导航")
        }
    }

    fun openStoreBHome(id: Long) {
        ServiceLocator.navigator.push(Route.DStoreB(id))
    }

    data class ReviewDisplay(
        val id: Long,
        val targetLabel: String,
        val targetName: String,
        val stars: Int,
        val dims: List<Pair<String, Int>>,
        val content: String,
        val images: List<String>,
        val reply: String,
        val level: Int = 0,
        val child: ReviewDisplay? = null,
    )

}
