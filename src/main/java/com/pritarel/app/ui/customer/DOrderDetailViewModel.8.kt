package com.pritarel.app.ui.customer

import androidx.lifecycle.ViewModel
import com.pritarel.app.data.model.ConfirmNoticeDto
import com.pritarel.app.data.model.ConfirmationDto
import com.pritarel.app.data.model.CustomerServiceDto
import com.pritarel.app.data.model.OrderDeliveries
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.data.model.PackageBrief
import com.pritarel.app.data.model.PackageLocationDto
import com.pritarel.app.data.model.PhotographerBrief
import com.pritarel.app.data.model.ReviewPendingTarget
import com.pritarel.app.data.model.StoreAInfo
import com.pritarel.app.data.model.StoreBInfo

// Order detail view model: a timeline entry type and the immutable UI state that the screen renders.
class DOrderDetailViewModel : ViewModel() {
    /**
     * One timeline entry. Every field is a plain string, so time is never parsed here and nothing
     * in this type keeps entries in order.
     */
    data class TimelineNode(
        val title: String,
        val time: String,
        val content: String,
        val operator: String,
        /** 节点所属阶段 key。 */
        val stage: String,
    )
    /**
     * Immutable screen state; every change builds a new instance with copy(), so unchanged fields
     * carry over. The defaults describe the first frame: loading is true before any data arrives,
     * and nullable fields stay null until loaded. An empty string in loadError, noticesError or
     * confirmError means there is no error. locApplyIndex starts at -1, which is outside any list
     * index. shootApptMinClock and shootApptMaxClock default to the whole day, 00:00 through
     * 23:59, and shootApptMode starts as "negotiate".
     */
    data class UiState(
        val loading: Boolean = true,
        val refreshing: Boolean = false,
        val loadError: String = "",
        val order: OrderItem? = null,
        val storeB: StoreBInfo? = null,
        val storeA: StoreAInfo? = null,
        val canNavigateStoreA: Boolean = false,
        val packageInfo: PackageBrief? = null,
        val photographer: PhotographerBrief? = null,
        val shootLocations: List<LocRow> = emptyList(),
        val pkgLocations: List<com.pritarel.app.data.model.PackageLocationDto> = emptyList(),
        val selectLocationText: String = "",
        val canNavigateSelect: Boolean = false,
        val onlineSelect: Boolean = false,
        val visibleReviews: List<ReviewDisplay> = emptyList(),
        val expandedReviews: List<ReviewDisplay> = emptyList(),
        val followUpText: String = "",
        val followUpAt: String = "",
        val reviewExpanded: Boolean = false,
        val contactWechat: String = "",
        val contactBackupPhone: String = "",
        val savingContact: Boolean = false,
        val notices: Map<String, ConfirmNoticeDto> = emptyMap(),
        val noticesLoading: Boolean = false,
        val noticesError: String = "",
        /** 当前提交错误，空串表示无。 */
        val confirmError: String = "",
        /** 正在提交的确认步骤 key。 */
        val confirmStep: String = "",
        val submittingConfirm: Boolean = false,
        val confirmations: List<ConfirmationDto> = emptyList(),
        val deliveries: OrderDeliveries? = null,
        val openMap: Map<String, Boolean> = emptyMap(),
        val openMapTouched: Set<String> = emptySet(),
        val reviewPending: List<com.pritarel.app.data.model.ReviewPendingTarget> = emptyList(),
        val services: List<com.pritarel.app.data.model.CustomerServiceDto> = emptyList(),
        val reviewPromptType: String? = null,
        val reviewPromptName: String = "",
        val reviewPromptAfter: String? = null,
        val savingDelivery: Boolean = false,
        val savingText: String = "",
        val canApplyLocation: Boolean = false,
        val locationChangeStatus: String = "",
        val showLocApply: Boolean = false,
        val locApplyIndex: Int = -1,
        val locApplyReason: String = "",
        val submittingLocApply: Boolean = false,
        val canAppointShoot: Boolean = false,
        val shootApptIsChange: Boolean = false,
        val showShootAppt: Boolean = false,
        val shootApptMode: String = "negotiate",
        val shootApptDate: String = "",
        val shootApptClock: String = "",
        val shootApptStartDate: String = "",
        val shootApptEndDate: String = "",
        val shootApptMinClock: String = "00:00",
        val shootApptMaxClock: String = "23:59",
        val shootApptRangeText: String = "",
        val submittingShootAppt: Boolean = false,
        val verifyShots: List<Pair<String, String>> = emptyList(),
        val withdrawing: Boolean = false,
        val progress: List<ProgressStage> = emptyList(),
        val timeline: List<TimelineNode> = emptyList(),
        val timelineExpanded: Boolean = false,
    )
}
