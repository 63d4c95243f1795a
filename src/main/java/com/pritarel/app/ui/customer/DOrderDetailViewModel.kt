package com.pritarel.app.ui.customer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.remote.CustomerApi
import com.pritarel.app.data.remote.OrdersApi
import java.util.LinkedHashSet
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * No constructor parameters, so the default ViewModelProvider factory can create it. Dependencies
 * come from ServiceLocator.
 */
class DOrderDetailViewModel : ViewModel() {

    private companion object {
        /**
         * Kept separate from SHOOT_APPT_STATUSES even though the contents match now, so either set
         * can change without touching the other.
         */
        val APPLY_LOCATION_STATUSES: Set<String> = setOf("pending_dispatch", "pending_shoot", "arrived")
        val SHOOT_APPT_STATUSES: Set<String> = setOf("pending_dispatch", "pending_shoot", "arrived")

        // Timeline event code -> (label, stage)
        val TIMELINE_META: Map<String, Pair<String, String>> = mapOf(
            "create" to ("\u63d0\u4ea4\u8ba2\u5355" to "\u4e0b\u5355"),
            "pay" to ("\u652f\u4ed8\u6210\u529f" to "\u4e0b\u5355"),
            "edit" to ("\u4fe1\u606f\u4fee\u6539" to "\u4e0b\u5355"),
            "verify_pass" to ("\u95e8\u5e97\u6838\u9a8c\u901a\u8fc7" to "\u4e0b\u5355"),
            "verify_reject" to ("\u6838\u9a8c\u672a\u901a\u8fc7" to "\u4e0b\u5355"),
            "verify_revoke" to ("\u91cd\u65b0\u6838\u5bf9" to "\u4e0b\u5355"),
            "verify_time" to ("\u6838\u9a8c\u8c03\u6574\u65f6\u95f4" to "\u4e0b\u5355"),
            "auto_dispatch" to ("\u7cfb\u7edf\u81ea\u52a8\u6d3e\u5355" to "\u6444\u5f71\u5e08"),
            "dispatch" to ("\u6307\u6d3e\u6444\u5f71\u5e08" to "\u6444\u5f71\u5e08"),
            "reassign" to ("\u66f4\u6362\u6444\u5f71\u5e08" to "\u6444\u5f71\u5e08"),
            "shoot_time" to ("\u9884\u7ea6\u62cd\u6444\u65f6\u95f4" to "\u62cd\u6444"),
            "dispatch_makeup" to ("\u6307\u6d3e\u5316\u5986\u5e08" to "\u5986\u9020"),
            "arrive" to ("\u987e\u5ba2\u5230\u8fbe" to "\u62cd\u6444"),
            "start_shooting" to ("\u5f00\u59cb\u62cd\u6444" to "\u62cd\u6444"),
            "upload_photos" to ("\u7167\u7247\u8865\u4f20" to "\u9009\u7247"),
            "makeup_start" to ("\u5f00\u59cb\u5316\u5986" to "\u5986\u9020"),
            "makeup_finish" to ("\u5986\u9020\u5b8c\u6210" to "\u5986\u9020"),
            "confirm_makeup" to ("\u7b7e\u7f72\u5316\u5986\u5b8c\u6210\u786e\u8ba4\u4e66" to "\u5986\u9020"),
            "confirm_complete" to ("\u7b7e\u7f72\u62cd\u6444\u5b8c\u6210\u786e\u8ba4\u4e66" to "\u62cd\u6444"),
            "confirm_select" to ("\u9009\u7247\u5b8c\u6210" to "\u9009\u7247"),
            "select_claim" to ("\u9886\u53d6\u9009\u7247\u4efb\u52a1" to "\u9009\u7247"),
            "confirm_retouch" to ("\u7b7e\u7f72\u7cbe\u4fee\u786e\u8ba4\u4e66" to "\u7cbe\u4fee"),
            "retouch" to ("\u7cbe\u4fee\u5b8c\u6210" to "\u7cbe\u4fee"),
            "delivery_upload" to ("\u7167\u7247\u4ea4\u4ed8" to "\u7cbe\u4fee"),
            "bypass_pending_photos" to ("\u8df3\u8fc7\u5f85\u8865\u7167\u7247" to "\u7cbe\u4fee"),
            "complete" to ("\u670d\u52a1\u5b8c\u6210" to "\u8bc4\u4ef7"),
            "complete_service" to ("\u95e8\u5e97\u5b8c\u6210\u670d\u52a1" to "\u8bc4\u4ef7"),
            "review" to ("\u63d0\u4ea4\u8bc4\u4ef7" to "\u8bc4\u4ef7"),
            "auto_review" to ("\u7cfb\u7edf\u81ea\u52a8\u8bc4\u4ef7" to "\u8bc4\u4ef7"),
            "cancel" to ("\u8ba2\u5355\u53d6\u6d88" to "\u4e0b\u5355"),
            "refund" to ("\u9000\u6b3e\u5904\u7406" to "\u4e0b\u5355"),
            "reshoot_request" to ("\u7533\u8bf7\u91cd\u62cd" to "\u62cd\u6444"),
            "reshoot_approve" to ("\u91cd\u62cd\u901a\u8fc7" to "\u62cd\u6444"),
            "reshoot_reject" to ("\u91cd\u62cd\u88ab\u62d2" to "\u62cd\u6444"),
            "location_change_apply" to ("\u7533\u8bf7\u66f4\u6362\u5730\u70b9" to "\u62cd\u6444"),
            "location_change_approve" to ("\u66f4\u6362\u5730\u70b9\u901a\u8fc7" to "\u62cd\u6444"),
            "location_change_reject" to ("\u66f4\u6362\u5730\u70b9\u88ab\u62d2" to "\u62cd\u6444"),
        )
    }

    private var loadJob: Job? = null
    /**
     * Long counter starting at 0. Each instance starts its own count.
     */
    private var loadVersion = 0L
    /**
     * Starts false for every new instance, so it does not carry over between instances.
     */
    private var shootApptAutoOpened = false

    /**
     * Read once when the instance is built. Later reassignment of ServiceLocator.ordersApi never
     * reaches an existing instance, and the same holds for customerApi.
     */
    private val ordersApi: OrdersApi = ServiceLocator.ordersApi
    private val customerApi: CustomerApi = ServiceLocator.customerApi
    /**
     * Receives viewModelScope, which is cancelled when this ViewModel is cleared.
     */
    private val deliverySaver = DeliverySaver(viewModelScope)

    private val _state = MutableStateFlow(UiState())
    /**
     * Read-only view of _state, so only this class can emit new UiState values.
     */
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * LinkedHashSet ignores repeated adds, so each step is held once, in the order it was first
     * added.
     */
    private val autoPromptedSteps: MutableSet<String> = LinkedHashSet()
    private var pendingAutoConfirmStep = ""
}
