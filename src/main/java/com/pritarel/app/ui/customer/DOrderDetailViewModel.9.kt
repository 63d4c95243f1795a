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

/**
 * ViewModel for the order detail screen. As an androidx ViewModel it outlives configuration
 * changes such as rotation, so state held here survives when the screen is recreated. The nested
 * UiState is an immutable data class in which every field has a default, so UiState() is a valid
 * starting state: nothing loaded, no flags set and no request in flight. Change it with copy(),
 * which keeps every field not named. Lists, maps and sets default to empty rather than null, so
 * readers can iterate them without null checks, while order and the related entries stay null
 * until set.
 */
class DOrderDetailViewModel : ViewModel() {
    /** State of the order detail screen. */
    data class UiState(
        val loading: Boolean = false,
        val refreshing: Boolean = false,
        val loadError: String = "",
        val order: OrderItem? = null,
        val storeB: StoreBInfo? = null,
        val storeA: StoreAInfo? = null,
        val canNavigateStoreA: Boolean = false,
        val packageInfo: PackageBrief? = null,
        val photographer: PhotographerBrief? = null,
        val shootLocations: List<LocRow> = emptyList(),
        val pkgLocations: List<PackageLocationDto> = emptyList(),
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
        val confirmError: String = "",
        val confirmStep: String = "",
        val submittingConfirm: Boolean = false,
        val confirmations: List<ConfirmationDto> = emptyList(),
        val deliveries: OrderDeliveries? = null,
        val openMap: Map<String, Boolean> = emptyMap(),
        val openMapTouched: Set<String> = emptySet(),
        val reviewPending: List<ReviewPendingTarget> = emptyList(),
        val services: List<CustomerServiceDto> = emptyList(),
        val reviewPromptType: String? = null,
        val reviewPromptName: String = "",
        val reviewPromptAfter: String? = null,
        val savingDelivery: Boolean = false,
        val savingText: String = "",
        val canApplyLocation: Boolean = false,
        val locationChangeStatus: String = "",
        val showLocApply: Boolean = false,
        val locApplyIndex: Int = 0,
        val locApplyReason: String = "",
        val submittingLocApply: Boolean = false,
        val canAppointShoot: Boolean = false,
        val shootApptIsChange: Boolean = false,
        val showShootAppt: Boolean = false,
        val shootApptMode: String = "",
        val shootApptDate: String = "",
        val shootApptClock: String = "",
        val shootApptStartDate: String = "",
        val shootApptEndDate: String = "",
        val shootApptMinClock: String = "",
        val shootApptMaxClock: String = "",
        val shootApptRangeText: String = "",
        val submittingShootAppt: Boolean = false,
        val verifyShots: List<Pair<String, String>> = emptyList(),
        val withdrawing: Boolean = false,
        val progress: List<ProgressStage> = emptyList(),
        val timeline: List<TimelineNode> = emptyList(),
        val timelineExpanded: Boolean = false,
    )
}
