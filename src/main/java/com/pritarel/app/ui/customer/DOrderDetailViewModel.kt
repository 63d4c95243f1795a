/*
 * Drives the customer's order-detail screen. load fetches the order detail, decodes its store,
 * package and photographer parts, and derives section flags, reviews, progress and timeline; it
 * then publishes all of it as one immutable UiState through _state and state. User actions such as
 * contact edits, location-change requests, shoot appointments, signing, follow-ups, card toggles
 * and photo saving update UiState and call CustomerApi in viewModelScope, and most of them call
 * load again on success. loadVersion and loadJob make sure only the newest load reports errors or
 * clears loading flags. After a load, the appointment dialog or a pending confirmation step may
 * open automatically, each only once, tracked by shootApptAutoOpened and autoPromptedSteps.
 */
package com.pritarel.app.ui.customer

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.core.asDoubleOrZero
import com.pritarel.app.core.asLongOrZero
import com.pritarel.app.core.asStringOrEmpty
import com.pritarel.app.core.asStringOrNull
import com.pritarel.app.core.fieldOrNull
import com.pritarel.app.data.model.ConfirmNoticeDto
import com.pritarel.app.data.model.ConfirmationDto
import com.pritarel.app.data.model.CustomerServiceDto
import com.pritarel.app.data.model.DeliveryPhoto
import com.pritarel.app.data.model.OrderDeliveries
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.data.model.PackageBrief
import com.pritarel.app.data.model.PackageLocationDto
import com.pritarel.app.data.model.PhotographerBrief
import com.pritarel.app.data.model.ReviewPendingTarget
import com.pritarel.app.data.model.StoreAInfo
import com.pritarel.app.data.model.StoreBInfo
import com.pritarel.app.data.remote.CustomerApi
import com.pritarel.app.data.remote.OrdersApi
import com.pritarel.app.ui.mappicker.MapPickHub
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.util.Format
import java.util.LinkedHashSet
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * 客户端订单详情页 ViewModel
 *
 * No constructor parameters, so the default ViewModelProvider factory can create it. Dependencies
 * come from ServiceLocator.
 */
class DOrderDetailViewModel : ViewModel() {

    /**
     * Holds the status sets that gate location changes and shoot appointments, plus TIMELINE_META,
     * which maps a log action code to a display label and a progress-stage key that buildTimeline
     * copies into each node.
     */
    private companion object {
        /**
         * A location change can be applied for only in these statuses, and only when the package
         * also lists at least one location (see canChange in load).
         */
        val APPLY_LOCATION_STATUSES: Set<String> = setOf("pending_dispatch", "pending_shoot", "arrived")
        /**
         * Holds the same three statuses as APPLY_LOCATION_STATUSES but is kept as a separate set;
         * load uses it to decide whether the shoot-appointment dialog is offered.
         */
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

    /**
     * The coroutine of the most recent load call; the next load cancels it before starting its own
     * request.
     */
    private var loadJob: Job? = null
    /**
     * Incremented on each accepted load call and captured by that call's coroutine. Only a
     * coroutine whose captured value still matches may set loadError or clear the loading flags.
     * Example: load A gets 1, then load B gets 2 and cancels A, so A's finally block sees 1 != 2
     * and leaves the flags to B.
     */
    private var loadVersion = 0L
    /**
     * Set once the appointment dialog has been opened, either automatically or through
     * openShootAppt. After that, load never opens it on its own again for the life of this
     * ViewModel.
     */
    private var shootApptAutoOpened = false

    /**
     * Both APIs are taken from ServiceLocator when the ViewModel is built; customerApi is
     * internal, so other code in the module can reach it too.
     */
    private val ordersApi: OrdersApi = ServiceLocator.ordersApi
    internal val customerApi: CustomerApi = ServiceLocator.customerApi

    // ==================== 保存交付照片（共享到相册） ====================

    private val deliverySaver = DeliverySaver(viewModelScope)

    /**
     * Every change goes through update { it.copy(...) }, so each emission is a complete snapshot
     * and concurrent coroutines do not overwrite each other's fields.
     */
    internal val _state = MutableStateFlow(UiState())
    /**
     * Read-only view of _state, so only this class and its extension files emit new UiState values.
     */
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Confirmation steps that were already auto-prompted or closed by the user. load and
     * closeShootAppt check it so that the same step is not pushed at the user again after each
     * reload.
     */
    private val autoPromptedSteps: MutableSet<String> = LinkedHashSet()
    /**
     * The confirmation step that the last successful load found still unsigned, or "" when there
     * is none. closeShootAppt reads it to show that step after the appointment dialog has been
     * dismissed.
     */
    private var pendingAutoConfirmStep = ""

    /**
     * One step of the progress bar. buildProgress sets state to 0 for not reached, 1 for current
     * and 2 for done, and uses an empty label for the hidden makeup stage.
     */
    data class ProgressStage(
        val label: String,
        val state: Int,
    )

    /**
     * One shoot-location row. text is the formatted display line; lat and lng stay null when the
     * source object lacks them, so a missing coordinate is not confused with 0.0.
     */
    data class LocRow(
        val text: String,
        val name: String,
        val address: String,
        val lat: Double?,
        val lng: Double?,
    )

    /**
     * One entry of the order log, built by buildTimeline. stage comes from TIMELINE_META and is ""
     * for unknown actions.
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
     * The whole screen state in one value, and loading starts as true. openMap maps card keys to
     * expanded, and openMapTouched lists the keys the user changed by hand. locApplyIndex is -1
     * when no package location is picked. shootApptMode is "negotiate" or "specific", and the
     * appointment dates and clocks are fixed-width strings that the code compares as text.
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
        /** 当前提交错误，空串表示无。 */
        val confirmError: String = "",
        /** 正在提交的确认步骤 key。 */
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

    /**
     * One review in the A → B → C chain. child points to the next review, and level is the depth,
     * set only on the copies in the flattened list.
     */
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

    /**
     * Non-positive ids are ignored outright, so no request is made and no flag changes.
     */
    fun load(orderId: Long, silent: Boolean = false) {
        if (orderId <= 0L) return
        // The version is bumped before the old job is cancelled, so the cancelled job's finally
        // block already sees itself as stale.
        val v = ++loadVersion
        loadJob?.cancel()
        // The full-screen loading state is used only when no order is shown yet; a reload keeps
        // the old content visible. A silent load leaves refreshing as it was instead of turning
        // the pull-to-refresh indicator on.
        _state.update {
            it.copy(
                loading = it.order == null,
                refreshing = if (silent) it.refreshing else true,
                loadError = ""
            )
        }
        val newJob = viewModelScope.launch {
            try {
                // Any failure here except cancellation ends in the catch below, which shows
                // loadError only if this is still the newest load.
                val resp = ordersApi.detail(orderId)
                val raw = resp.order
                // Deliveries are stored first, ahead of the rest of the parsing and the larger
                // state update below.
                _state.update { it.copy(deliveries = resp.deliveries) }
                // storeB, package and photographer are decoded from their raw JSON parts; storeA
                // is decoded only when the response contains it.
                val storeB = decodeOrNull(resp.storeB, StoreBInfo.serializer())
                val storeA = resp.storeA?.let { decodeOrNull(it, StoreAInfo.serializer()) }
                val pkg = decodeOrNull(resp.packageInfo, PackageBrief.serializer())
                val photographer = decodeOrNull(resp.photographer, PhotographerBrief.serializer())
                // Without a package there are no package locations, which also turns
                // canApplyLocation off.
                val locations = pkg?.locations ?: emptyList()
                val shootLocations = buildShootLocations(raw, locations)
                val selectedObj = raw.selectLocation as? JsonObject
                // Takes the JSON text of the online field. A JSON boolean true prints as true,
                // while a JSON string "true" prints with its quotes, so only the boolean counts as
                // online.
                val onlineFlag = selectedObj?.fieldOrNull("online")?.toString()
                val isOnlineSelected = onlineFlag == "true"
                // The selection can be navigated only when it is an object, is not online, and has
                // both lat and lng present and not JSON null.
                val selectedHasCoord =
                    selectedObj != null && !isOnlineSelected &&
                        selectedObj.fieldOrNull("lat").let { it != null && it !is JsonNull } &&
                        selectedObj.fieldOrNull("lng").let { it != null && it !is JsonNull }
                val canChange = APPLY_LOCATION_STATUSES.contains(raw.status) && locations.isNotEmpty()
                // The appointment is offered only after makeup has started, for orders that are
                // not makeup-only, in one of the SHOOT_APPT_STATUSES.
                val isShootingStart =
                    raw.makeupStartedAt.isNotEmpty() &&
                        raw.serviceType != "makeup" &&
                        SHOOT_APPT_STATUSES.contains(raw.status)
                // If a shoot time was already appointed, the dialog opens in change mode rather
                // than as a first appointment.
                val shootAppointed = isShootingStart && raw.shootAppointedAt.isNotEmpty()
                // The first list keeps each review node, and the second is the chain flattened
                // with depth levels (see buildReviewDisplays).
                val (visibleReviews, expandedReviews) = buildReviewDisplays(
                    raw,
                    storeB,
                    photographer,
                    resp.reviews
                )
                // A failing log request only leaves the timeline empty
                val timeline = runCatching {
                    // The logs come from a separate CustomerApi call, so a log problem does not
                    // affect the rest of the detail.
                    buildTimeline(customerApi.orderLogs(orderId))
                }.getOrDefault(emptyList())
                // Makeup counts as confirmed once any returned confirmation carries the
                // confirm_makeup step.
                val makeupConfirmed =
                    resp.confirmations.any { c -> c.step == "confirm_makeup" }
                // Makeup confirmation is needed when a makeup artist is assigned (a null id counts
                // as 0), makeup has started, and no confirm_makeup record exists yet.
                val needConfirmMakeup =
                    (raw.makeupArtistId ?: 0L) > 0 &&
                        raw.makeupStartedAt.isNotEmpty() &&
                        !makeupConfirmed
                // Gates the default opening of the review card in buildOpenMap; it holds only in
                // the pending_review status.
                val canReviewStore = raw.status == "pending_review"
                // Photos count as downloadable when deliveries exist and are non-empty, or when
                // either cloud link is non-blank. A null deliveries value gives null == false,
                // which is false.
                val canDownloadShots =
                    resp.deliveries?.isEmpty() == false ||
                        raw.selectCloudUrl.isNotBlank() ||
                        raw.retouchCloudUrl.isNotBlank()
                // Holds the review type asked for before this reload, or null. It is cleared in
                // the update below, so each request produces at most one prompt.
                val reviewPromptAfter = _state.value.reviewPromptAfter
                val reviewInfo = resp.reviewInfo
                var reviewPromptTarget: String? = null
                var reviewPromptStoreName = ""
                if (reviewPromptAfter != null && reviewInfo != null) {
                    // The prompt is shown only if a pending review target of that type still
                    // exists; a blank name falls back to the target's label.
                    val target = reviewInfo.pending.firstOrNull { p -> p.type == reviewPromptAfter }
                    if (target != null) {
                        reviewPromptTarget = target.type
                        reviewPromptStoreName = target.name.ifBlank { target.label }
                    }
                }
                // Default expanded cards for the new status; load merges them with the user's own
                // toggles in the update below.
                val openMap = buildOpenMap(
                    raw,
                    needConfirmMakeup,
                    makeupConfirmed,
                    canReviewStore,
                    canDownloadShots
                )
                // A contact field counts as user-edited when it differs from the value of the
                // order it was loaded from. Example: loaded wechat "a", user typed "b", so "b"
                // survives this reload instead of being overwritten.
                _state.update { current ->
                    val sameOrder = current.order?.id == orderId
                    // Contact fields the user changed for this order are kept on reload
                    val userEdited = sameOrder && (
                        current.contactWechat != (current.order?.customerWechat ?: "") ||
                            current.contactBackupPhone != (current.order?.customerBackupPhone ?: "")
                        )
                    // Sections the user opened or closed by hand keep their state on reload
                    val finalOpenMap = if (sameOrder) {
                        // Keys the user toggled override the new defaults, and every other card
                        // follows the new status. Example: if the user collapsed "shoot", it stays
                        // collapsed, while an untouched "delivery" opens once deliveries appear.
                        openMap + current.openMap.filterKeys { k -> current.openMapTouched.contains(k) }
                    } else {
                        // A different order id starts from the default layout, dropping toggles
                        // made on the previous order.
                        openMap
                    }
                    // Store A is navigable only with both coordinates. reviewPromptAfter is reset
                    // to null here, so the same prompt request is not answered twice.
                    current.copy(
                        loading = false,
                        order = raw,
                        storeB = storeB,
                        storeA = storeA,
                        canNavigateStoreA = storeA?.lat != null && storeA.lng != null,
                        packageInfo = pkg,
                        photographer = photographer,
                        shootLocations = shootLocations,
                        pkgLocations = locations,
                        selectLocationText = Format.locationText(raw.selectLocation),
                        onlineSelect = isOnlineSelected,
                        canNavigateSelect = selectedHasCoord,
                        visibleReviews = visibleReviews,
                        expandedReviews = expandedReviews,
                        followUpText = raw.followUp,
                        followUpAt = raw.followUpAt,
                        contactWechat = if (userEdited) current.contactWechat else raw.customerWechat,
                        contactBackupPhone = if (userEdited) current.contactBackupPhone else raw.customerBackupPhone,
                        openMap = finalOpenMap,
                        confirmations = resp.confirmations,
                        verifyShots = parseVerifyShots(raw),
                        reviewPending = resp.reviewInfo?.pending ?: emptyList(),
                        services = resp.services,
                        reviewPromptType = reviewPromptTarget,
                        reviewPromptName = reviewPromptStoreName,
                        reviewPromptAfter = null,
                        canApplyLocation = canChange,
                        shootApptIsChange = shootAppointed,
                        canAppointShoot = isShootingStart,
                        progress = buildProgress(raw, needConfirmMakeup, makeupConfirmed),
                        timeline = timeline
                    )
                }
                // Runs after the state update, so notices are loaded or reloaded when none are
                // cached or when an open step lacks its notice.
                ensureNotices()
                // The location-change request status is fetched separately and fills
                // locationChangeStatus whenever it returns.
                loadLocationChange(orderId)
                // An unconfirmed makeup step takes precedence; otherwise shooting leads to
                // confirm_complete and pending_retouch leads to confirm_retouch, and any other
                // status gives no step.
                val pendingStep = if (needConfirmMakeup) "confirm_makeup" else when (raw.status) {
                    "shooting" -> "confirm_complete"
                    "pending_retouch" -> "confirm_retouch"
                    else -> ""
                }
                // Kept even when nothing is opened now, so closeShootAppt can show the step after
                // the appointment dialog closes.
                pendingAutoConfirmStep = pendingStep
                // Nothing is opened automatically while a confirm dialog or the appointment dialog
                // is already on screen.
                if (_state.value.confirmStep.isBlank() && !_state.value.showShootAppt) {
                    // The appointment dialog wins over a confirm step; in that case the step waits
                    // in pendingAutoConfirmStep until closeShootAppt.
                    if (isShootingStart && raw.shootAppointedAt.isBlank() && !shootApptAutoOpened) {
                        shootApptAutoOpened = true
                        openShootApptInternal(raw)
                    } else if (pendingStep.isNotEmpty() && !autoPromptedSteps.contains(pendingStep)) {
                        // The step is recorded before it is opened, so later reloads do not prompt
                        // it again even if the user leaves it open.
                        autoPromptedSteps.add(pendingStep)
                        openConfirm(pendingStep)
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled, superseded load never shows an error
                // message.
                throw e
            } catch (e: Exception) {
                // Errors from a load that has been replaced by a newer one are dropped.
                if (v == loadVersion) {
                    _state.update {
                        it.copy(loadError = e.message ?: "订单加载失败，请重试")
                    }
                }
            } finally {
                // Only the latest load may clear the loading flags
                if (v == loadVersion) {
                    // This runs on success, failure and cancellation alike, but only for the
                    // newest load.
                    _state.update { it.copy(loading = false, refreshing = false) }
                }
            }
        }
        // Stored after launch, so the next load call can cancel this coroutine.
        loadJob = newJob
    }

    /**
     * Does nothing while a withdrawal is running or when the shown order is not orderId.
     */
    fun withdrawSelfTicket(orderId: Long, onDone: () -> Unit) {
        val current = _state.value
        if (current.withdrawing || current.order?.id != orderId) return
        // Only tickets still waiting for verification can be withdrawn
        if (current.order?.status != "pending_verify") {
            return
        }
        // The flag blocks repeated taps until the request finishes either way.
        _state.update { it.copy(withdrawing = true) }
        viewModelScope.launch {
            try {
                customerApi.withdrawSelfTicket(orderId)
                _state.update { it.copy(withdrawing = false) }
                AppEvents.toast("已撤回")
                // onDone is called only after a successful withdrawal.
                onDone()
            } catch (e: Exception) {
                // On failure only the flag is reset; this method shows no message of its own.
                _state.update { it.copy(withdrawing = false) }
            }
        }
    }

    /** Turns the order's verification evidence into (label, url) pairs, skipping incomplete entries. */
    private fun parseVerifyShots(order: OrderItem): List<Pair<String, String>> {
        // Anything other than a JSON array yields no shots.
        val arr = order.verifyEvidence as? JsonArray ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // A missing kind or url becomes "", and such entries are skipped just below.
            val k = o.fieldOrNull("kind").asStringOrEmpty()
            val u = o.fieldOrNull("url").asStringOrEmpty()
            if (k.isEmpty() || u.isEmpty()) return@mapNotNull null
            // Known kinds get fixed display labels, and any other kind is shown by its raw code.
            val label = when (k) {
                "verify_code" -> "带店名的核验码"
                "account" -> "账号网名截图"
                "order_detail" -> "线上订单详情"
                else -> k
            }
            label to u
        }
    }

    // Failures are ignored; the status simply stays as it was
    private fun loadLocationChange(orderId: Long) {
        // Fire-and-forget request; only the status of the returned request is used, and "" is
        // stored when there is no request.
        viewModelScope.launch {
            try {
                val r = customerApi.locationChange(orderId, true)
                val req = r.request
                _state.update { it.copy(
                    locationChangeStatus = req?.status ?: "",
                ) }
            } catch (_: Exception) {}
        }
    }

    fun ensureNotices(force: Boolean = false) {
        val cur = _state.value
        // Load when forced, when nothing is loaded yet, or when the current step has no notice
        val needLoad = cur.noticesLoading.not() && (
            force || cur.notices.isEmpty() ||
            (cur.confirmStep.isNotBlank() && !cur.notices.containsKey(cur.confirmStep))
        )
        if (needLoad.not()) return
        // The old error is cleared and the busy flag set before the request, which blocks a second
        // concurrent load.
        _state.update { it.copy(noticesLoading = true, noticesError = "") }
        viewModelScope.launch {
            try {
                // Notices missing a step, a version or paragraphs are dropped. If two share a
                // step, associateBy keeps the later one.
                val r = customerApi.confirmNotices()
                // Keep only complete notices, keyed by step
                val map = r.list
                    .filter { it.step.isNotBlank() &&
                              it.version.isNotBlank() &&
                              it.paragraphs.isNotEmpty() }
                    .associateBy { it.step }
                _state.update {
                    // confirmStep is read at update time, so a step opened while the request was
                    // running is checked against the new map.
                    val err = when {
                        map.isEmpty() -> "当前确认书条款暂不可用，请重试"
                        it.confirmStep.isNotBlank() && !map.containsKey(it.confirmStep) ->
                            "当前确认书条款暂不可用，请重试"
                        else -> ""
                    }
                    it.copy(notices = map, noticesError = err)
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                // On failure the previously cached notices stay in place and only the error text
                // changes.
                _state.update { it.copy(
                    noticesError = e.message ?: "条款加载失败，请检查网络后重试"
                )}
            } finally {
                // Clears the busy flag in every outcome, including cancellation, so ensureNotices
                // can run again.
                _state.update { it.copy(noticesLoading = false) }
            }
        }
    }

    /**
     * Stores the text exactly as typed; it is sent only when saveContact is called.
     */
    fun setContactWechat(v: String) = _state.update { it.copy(contactWechat = v) }

    /**
     * Caps the backup phone at 11 characters; no digit check happens here.
     */
    fun setContactBackupPhone(v: String) = _state.update {
        it.copy(contactBackupPhone = v.take(11))
    }

    /**
     * Sends whatever contact values are in state at the moment the coroutine runs, then reloads on
     * success. A failure only resets savingContact.
     */
    fun saveContact(orderId: Long) {
        if (_state.value.savingContact) return
        _state.update { it.copy(savingContact = true) }
        viewModelScope.launch {
            try {
                customerApi.saveContact(orderId, _state.value.contactWechat, _state.value.contactBackupPhone)
                AppEvents.toast("已保存")
                load(orderId)
            } catch (e: Exception) {
            } finally { _state.update { it.copy(savingContact = false) } }
        }
    }
    // ===== 地址变更申请 =====
    fun openLocApply() = _state.update {
        // Each opening resets the picked location and the reason, so a previous draft is not
        // reused.
        it.copy(showLocApply = true, locApplyIndex = -1, locApplyReason = "")
    }
    /**
     * Closing keeps the index and reason until the next openLocApply resets them.
     */
    fun closeLocApply() = _state.update { it.copy(showLocApply = false) }
    /**
     * The index is not checked here; in submitLocApply an out-of-range index resolves to null and
     * triggers the "choose a location" toast.
     */
    fun pickLocApply(index: Int) = _state.update { it.copy(locApplyIndex = index) }
    fun setLocApplyReason(v: String) = _state.update { it.copy(locApplyReason = v) }
    /**
     * An explicit picked location, such as one from the map picker, takes precedence over
     * locApplyIndex. The reason comes from the state snapshot taken when the call is made.
     */
    fun submitLocApply(orderId: Long, picked: PackageLocationDto? = null) {
        val st = _state.value
        val p = picked ?: st.pkgLocations.getOrNull(st.locApplyIndex)
        // The missing-selection toast is checked before the busy flag, so it can still appear
        // while an earlier submit is running.
        if (p == null) { AppEvents.toast("请选择要更换的地点"); return }
        if (st.submittingLocApply) return
        _state.update { it.copy(submittingLocApply = true) }
        viewModelScope.launch {
            try {
                // A blank location name falls back to its address for the name argument.
                customerApi.applyLocationChange(
                    orderId, p.name.ifBlank { p.address }, p.address,
                    p.lat, p.lng, st.locApplyReason,
                )
                AppEvents.toast("申请已提交")
                // The sheet closes and the order reloads only after the server accepts the
                // request; on failure the sheet stays open and only the busy flag is reset.
                _state.update { it.copy(showLocApply = false) }
                load(orderId)
            } catch (e: Exception) {
            } finally { _state.update { it.copy(submittingLocApply = false) } }
        }
    }
    // ===== 拍摄预约 =====
    fun openShootAppt() {
        // A manual open also marks the dialog as opened, so a later load does not open it again by
        // itself.
        val o = _state.value.order ?: return
        shootApptAutoOpened = true
        openShootApptInternal(o)
    }

    private fun openShootApptInternal(o: OrderItem) {
        // The window runs from one hour to 24 hours from now. The code treats these texts as a
        // date in the first 10 characters and a clock in the last 5, and compares them as strings.
        val earliest = Format.addHoursText(1)
        val latest = Format.addHoursText(24)
        val minD = earliest.take(10)
        val maxD = latest.take(10)
        // 从后台填的「拍摄日期时间」派生：有具体时间且落在允许范围 -> 指定时间，否则协商确定。
        val dtMatch = Regex("""^(\d{4}-\d{2}-\d{2}) (\d{2}:\d{2})$""").find(o.shootTime)
        val initial = if (dtMatch != null && dtMatch.groupValues[2] != "00:00")
            "${dtMatch.groupValues[1]} ${dtMatch.groupValues[2]}" else ""
        // Specific mode is preselected only when the stored time lies inside the allowed window;
        // otherwise the dialog starts in negotiate mode.
        val mode = if (initial.isNotEmpty() && initial >= earliest && initial <= latest)
            "specific" else "negotiate"
        // The dialog starts on the makeup date when it falls inside the window, otherwise on the
        // earliest allowed date.
        val date0 = o.makeupTime.take(10).takeIf { it.isNotBlank() && it >= minD && it <= maxD } ?: minD
        // A preset clock is passed only in specific mode, and applyShootApptDate still clears it
        // if it falls outside that day's bounds.
        applyShootApptDate(date0, if (mode == "specific") initial.takeLast(5) else "")
        _state.update {
            it.copy(
                shootApptIsChange = o.shootAppointedAt.isNotBlank(),
                showShootAppt = true,
                shootApptMode = mode,
                shootApptRangeText = "可选 $earliest ～ $latest",
                submittingShootAppt = false,
            )
        }
    }

    // 切换拍摄日期：时间不在该日的合法范围内则清空（首尾日按可约区间收窄）
    private fun applyShootApptDate(date: String, clock: String) {
        // The window is recomputed at call time, so it shifts with the clock while the dialog
        // stays open.
        val earliest = Format.addHoursText(1)
        val latest = Format.addHoursText(24)
        val minD = earliest.take(10)
        val maxD = latest.take(10)
        // Only the first and last allowed days are narrowed; every day in between allows 00:00 to
        // 23:59.
        val minC = if (date == minD) earliest.takeLast(5) else "00:00"
        val maxC = if (date == maxD) latest.takeLast(5) else "23:59"
        // Example: the date is the first allowed day, the earliest clock is "14:30" and the chosen
        // clock is "09:00", so the clock is cleared to "".
        val c = clock.takeIf { it.isNotBlank() && it in minC..maxC } ?: ""
        _state.update {
            it.copy(shootApptDate = date, shootApptClock = c,
                shootApptStartDate = minD, shootApptEndDate = maxD,
                shootApptMinClock = minC, shootApptMaxClock = maxC)
        }
    }

    /**
     * Switching to specific keeps any clock chosen earlier; only negotiate clears it.
     */
    fun setShootApptMode(mode: String) = _state.update {
        // 切到「协商确定」时清掉已选时刻
        it.copy(shootApptMode = mode, shootApptClock = if (mode == "negotiate") "" else it.shootApptClock)
    }
    /**
     * Checks against the range stored by the last applyShootApptDate and shows a toast instead of
     * changing the date when outside.
     */
    fun setShootApptDate(date: String) {
        val st = _state.value
        if (date < st.shootApptStartDate || date > st.shootApptEndDate) {
            AppEvents.toast("拍摄日期需在 ${st.shootApptStartDate} 至 ${st.shootApptEndDate} 之间")
            return
        }
        // Re-applying the current clock lets the new day's bounds clear it when it no longer fits.
        applyShootApptDate(date, st.shootApptClock)
    }
    fun setShootApptClock(clock: String) {
        val st = _state.value
        // Zero-padded HH:mm strings sort like times, so plain string comparison gives the correct
        // range check.
        if (clock >= st.shootApptMinClock && clock <= st.shootApptMaxClock) {
            _state.update { it.copy(shootApptClock = clock) }
        } else {
            AppEvents.toast("请选择 ${st.shootApptMinClock} 至 ${st.shootApptMaxClock} 之间的时间")
        }
    }

    fun closeShootAppt() {
        // Closing is blocked while an appointment is being submitted.
        if (_state.value.submittingShootAppt) return
        _state.update { it.copy(showShootAppt = false) }
        // Prompt the pending confirm step once, if no confirm dialog is open.
        val pending = pendingAutoConfirmStep
        if (pending.isNotEmpty() &&
            pending !in autoPromptedSteps &&
            _state.value.confirmStep.isBlank()
        ) {
            autoPromptedSteps += pending
            openConfirm(pending)
        }
    }

    /**
     * Specific mode needs both date and clock and rechecks the window at submit time, because the
     * dialog may have stayed open past the limits. Negotiate mode sends an empty time text.
     */
    fun submitShootAppt(orderId: Long) {
        val s = _state.value
        if (s.submittingShootAppt) return
        val mode = s.shootApptMode
        val text = when (mode) {
            "specific" -> {
                val date = s.shootApptDate
                val clock = s.shootApptClock
                if (date.isBlank() || clock.isBlank()) {
                    AppEvents.toast("请选择拍摄日期与时间")
                    return
                }
                val t = "$date $clock"
                val lowerLimit = Format.addHoursText(1)
                val upperLimit = Format.addHoursText(24)
                if (t < lowerLimit || t > upperLimit) {
                    AppEvents.toast("拍摄时间需在 $lowerLimit 至 $upperLimit 之间")
                    return
                }
                t
            }
            else -> ""
        }
        // The flag is set only after validation passes, so a rejected input leaves the dialog
        // ready for another try.
        _state.update { it.copy(submittingShootAppt = true) }
        viewModelScope.launch {
            try {
                customerApi.appointShootTime(orderId, mode, text)
                AppEvents.toast(if (mode == "negotiate") "已提交，与摄影师商议" else "拍摄时间已预约")
                _state.update { it.copy(showShootAppt = false) }
                // On success the dialog closes and the order reloads; on failure the dialog stays
                // open and only the flag is reset in finally.
                load(orderId)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends normally while finally still
                // clears the flag.
                throw e
            } catch (e: Exception) {
            } finally {
                _state.update { it.copy(submittingShootAppt = false) }
            }
        }
    }

    fun openConfirm(step: String) {
        // Ignored while a signing is in flight; otherwise it switches the open step and makes sure
        // its notice gets loaded.
        if (_state.value.submittingConfirm) return
        _state.update { it.copy(confirmStep = step, confirmError = "") }
        ensureNotices()
    }

    fun closeConfirm() {
        // A step the user closes counts as prompted, so reloads will not open it again
        // automatically.
        if (_state.value.submittingConfirm) return
        _state.value.confirmStep.takeIf { it.isNotBlank() }?.let { autoPromptedSteps += it }
        _state.update { it.copy(confirmStep = "", confirmError = "") }
    }

    fun dismissConfirmError() {
        _state.update { it.copy(confirmError = "") }
    }

    /**
     * Signing is accepted only for one of the three signature steps, only when that step is the
     * open one, and only when its notice is loaded. Otherwise it asks the user to reload instead
     * of sending.
     */
    fun submitConfirm(orderId: Long, step: String, signerName: String, signatureDataUri: String) {
        val s = _state.value
        if (s.submittingConfirm) return
        val sig = s.notices[step]
        val sigStep = step in setOf("confirm_makeup", "confirm_complete", "confirm_retouch")
        if (!sigStep || s.confirmStep != step || sig == null) {
            _state.update { it.copy(confirmError = "请重新加载当前确认书后签署") }
            return
        }
        _state.update { it.copy(submittingConfirm = true, confirmError = "") }
        viewModelScope.launch {
            // Only these three steps can reach this point, because of the check above.
            when (step) {
                "confirm_makeup" -> customerApi.signMakeupConfirm(orderId, signerName, signatureDataUri)
                "confirm_complete" -> customerApi.signCompleteConfirm(orderId, signerName, signatureDataUri)
                "confirm_retouch" -> customerApi.signRetouchConfirm(orderId, signerName, signatureDataUri)
            }
            AppEvents.toast(toastOf(step))
            // On success the dialog closes and the order reloads, which also recomputes the next
            // pending step.
            _state.update {
                it.copy(
                    submittingConfirm = false,
                    confirmStep = "",
                    confirmError = "",
                )
            }
            load(orderId)
        }
    }

    /**
     * Any step other than the three signature steps gets a generic "submitted" message.
     */
    internal fun toastOf(step: String): String = when (step) {
        "confirm_makeup" -> "已签署《化妆完成确认书》，妆造环节确认完成"
        "confirm_complete" -> "已签署《拍摄完成确认书》，请前往选片"
        "confirm_retouch" -> "已签署确认，欢迎评价本次服务"
        else -> "已提交"
    }

    fun toggleReviewExpand() {
        _state.update { it.copy(reviewExpanded = !it.reviewExpanded) }
    }

    fun toggleTimelineExpand() {
        _state.update { it.copy(timelineExpanded = !it.timelineExpanded) }
    }

    /**
     * Reads the "list" array of the logs response; a missing list or non-object items contribute
     * nothing.
     */
    private fun buildTimeline(raw: JsonElement): List<TimelineNode> {
        val list = (raw as? JsonObject)?.get("list") as? JsonArray ?: JsonArray(emptyList())
        val nodes = list.mapNotNull { itemEl ->
            val item = itemEl as? JsonObject ?: return@mapNotNull null
            // An action absent from TIMELINE_META shows its raw code as the title and gets an
            // empty stage.
            val action = (item["action"] as? JsonPrimitive)?.contentOrNull ?: ""
            val meta = TIMELINE_META[action]
            // An ISO-8601 value such as yyyy-MM-ddTHH:mm:ss.SSSZ becomes yyyy-MM-dd HH:mm:ss.
            val createdAt = ((item["createdAt"] as? JsonPrimitive)?.contentOrNull ?: "")
                .replace("T", " ").take(19)
            val opRole = (item["operatorRole"] as? JsonPrimitive)?.contentOrNull ?: ""
            val opName = (item["operatorName"] as? JsonPrimitive)?.contentOrNull ?: ""
            // Entries from operator role D carry a fixed second-person label instead of the
            // operator's name.
            TimelineNode(
                title = meta?.first ?: action,
                time = createdAt,
                content = (item["content"] as? JsonPrimitive)?.contentOrNull ?: "",
                operator = if (opRole == "D") "您" else opName,
                stage = meta?.second ?: "",
            )
        }.reversed() // 反转接口返回顺序

        // When the log holds no usable entries, two synthetic nodes are built from the order in
        // state instead: its current status (with a default when blank) and its creation, newest
        // first.
        if (nodes.isNotEmpty()) return nodes
        val order = _state.value.order ?: return emptyList()
        val status = Format.dreamerOrderStatusText(order).ifBlank { "订单进行中" }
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
        // A JSON null single location is treated as absent.
        val rawArr = order.shootLocations
        val rawObj = order.shootLocation.takeUnless { it is JsonNull }
        val items: List<JsonElement> = when {
            // A non-empty array wins over the single object, even when both are present.
            rawArr is JsonArray && rawArr.isNotEmpty() -> rawArr.toList()
            rawObj != null -> listOf(rawObj)
            else -> emptyList()
        }

        if (items.isNotEmpty()) {
            // A non-object element still gets a row: its formatted text, an empty name and
            // address, and null coordinates.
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
        // Reviews are indexed by targetType, and a later review of the same type replaces an
        // earlier one.
        val reviewList = (reviews as? JsonArray)
        val reviewsByType = mutableMapOf<String, JsonObject>()
        reviewList?.forEach { el ->
            val o = el as? JsonObject ?: return@forEach
            val targetType = asStringOrEmpty(o.fieldOrNull("targetType"))
            reviewsByType[targetType] = o
        }

        val storeAName = order.storeAName
        // A blank or missing store-B name falls back to the name stored on the order.
        val storeBName = storeB?.name?.takeIf { it.isNotBlank() } ?: order.storeBName
        val photographerName = photographer?.name ?: ""

        // 组装单条评价展示；hiddenDims 一并交给 parseDims 筛选维度
        fun decorate(o: JsonObject?, label: String, targetName: String): ReviewDisplay? {
            // A missing review produces no node, which shortens the chain built below.
            if (o == null) return null
            // Image entries that asStringOrNull turns into null are dropped.
            val imgs = (o.fieldOrNull("images") as? JsonArray)?.mapNotNull { asStringOrNull(it) } ?: emptyList()
            val id = asLongOrZero(o.fieldOrNull("id"))
            // stars is first read as an integer string; failing that, the numeric value is
            // truncated with toInt.
            val stars = asStringOrEmpty(o.fieldOrNull("stars")).toIntOrNull()
                ?: asDoubleOrZero(o.fieldOrNull("stars")).toInt()
            // Hidden dimension names are JSON strings whose toString keeps the quotes, so
            // trim('"') strips them before parseDims compares them.
            return ReviewDisplay(
                id = id,
                targetLabel = label,
                targetName = targetName,
                stars = stars,
                dims = parseDims(
                    o.fieldOrNull("subRatings"),
                    (o.fieldOrNull("hiddenDims") as? JsonArray)?.map { it.toString().trim('"') } ?: emptyList(),
                ),
                content = asStringOrEmpty(o.fieldOrNull("content")),
                images = imgs,
                reply = asStringOrEmpty(o.fieldOrNull("reply")),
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
        val first = aWithChild ?: bWithChild ?: cDis
        // Recursion is at most three levels deep, because the chain has at most three nodes.
        fun walk(disp: ReviewDisplay?, depth: Int) {
            if (disp == null) return
            flat.add(disp.copy(level = depth))
            walk(disp.child, depth + 1)
        }
        walk(first, 0)
        // Returned as (visible, expanded); load stores them as visibleReviews and expandedReviews.
        return all to flat
    }

    // ==================== 评价弹窗提示 ====================

    fun dismissReviewPrompt() {
        // Only the type is cleared; reviewPromptName stays until the next load sets it.
        _state.update {
            it.copy(
                reviewPromptType = null,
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
        // A key missing from openMap counts as collapsed, so the first toggle opens it. The key is
        // recorded as touched so load preserves the choice.
        _state.update {
            val current = it.openMap[key] ?: false
            it.copy(openMap = it.openMap + (key to !current), openMapTouched = it.openMapTouched + key)
        }
    }

    // 展开指定卡片（已展开则 no-op）
    fun expandCard(key: String) {
        // An already expanded card returns the same state and is not marked as touched.
        _state.update {
            if (it.openMap[key] == true) it
            else it.copy(openMap = it.openMap + (key to true), openMapTouched = it.openMapTouched + key)
        }
    }

    // 按订单状态给出各卡片的默认展开状态
    private fun buildOpenMap(order: OrderItem, showMakeupConfirm: Boolean, makeupConfirmed: Boolean, hasPendingReview: Boolean, hasDelivery: Boolean): Map<String, Boolean> {
        // Picks the card to emphasise for the status. Example: completed with no pending review
        // gives "myReviews"; pending_shoot with makeup awaiting confirmation gives "makeup".
        val active = when (order.status) {
            "pending_shoot" -> if (showMakeupConfirm && !makeupConfirmed) "makeup" else "shoot"
            "arrived", "shooting" -> "shoot"
            "pending_select", "pending_retouch" -> "delivery"
            "pending_review", "completed" -> if (hasPendingReview) "review" else "myReviews"
            else -> ""
        }
        // services always starts open, and supply, photographer and sign always start closed.
        // delivery also opens when anything is downloadable, and review opens whenever a review is
        // pending.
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
        // Ignored while a save is running or before deliveries are loaded. Any other value of only
        // saves negatives followed by retouched photos.
        if (_state.value.savingDelivery) return
        val dels = _state.value.deliveries ?: return
        val urls = when (only) {
            "negative" -> dels.negative.map { it.url }
            "retouched" -> dels.retouched.map { it.url }
            else -> dels.negative.map { it.url } + dels.retouched.map { it.url }
        }
        saveDeliveryUrls(context, order, urls)
    }

    /**
     * Checks only the saver's own flag (inside saveDeliveryUrls), not savingDelivery in state.
     */
    fun downloadDeliveryPhoto(context: Context, order: OrderItem, photo: DeliveryPhoto) {
        saveDeliveryUrls(context, order, listOf(photo.url))
    }

    // 保存交付照片到系统相册：委托 DeliverySaver；列表为空或正在保存时 no-op
    private fun saveDeliveryUrls(context: Context, order: OrderItem, urls: List<String>) {
        // An empty list or a save already running makes this a no-op.
        if (urls.isEmpty() || deliverySaver.saving) return
        // The saver reports its progress through this callback, which mirrors it into
        // savingDelivery and savingText.
        deliverySaver.save(context, order.orderNo, urls) { saving, text ->
            _state.update { it.copy(savingDelivery = saving, savingText = text) }
        }
    }

    private fun buildProgress(
        order: OrderItem,
        showMakeupConfirm: Boolean,
        makeupConfirmed: Boolean,
    ): List<ProgressStage> {
        // The makeup stage is shown for makeup and both service types and left blank for all
        // others.
        val isMakeupService = order.serviceType == "makeup" || order.serviceType == "both"
        // Example for pending_shoot: no confirmation needed and makeup not started gives 2
        // (shooting); makeup started but unconfirmed gives 1. An unknown status gives -1, which
        // leaves every stage at 0.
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
                    // A completed order shows every visible stage as done, whatever index it maps
                    // to.
                    order.status == "completed" -> 2
                    i < currentIndex -> 2; i == currentIndex -> 1; else -> 0
                },
            )
        }
    }

    fun addFollowUp(content: String, onResult: (Boolean, String) -> Unit) {
        // Without a loaded order it returns without calling onResult.
        val orderId = _state.value.order?.id ?: return
        viewModelScope.launch {
            // Success and failure are both reported through onResult; on failure the follow-up
            // text in state is left unchanged.
            runCatching { customerApi.reviewFollowUp(orderId, content) }
                .onSuccess {
                    // Keeps the submitted text as the follow-up shown on the card.
                    _state.update { it.copy(followUpText = content) }
                    onResult(true, "追评已提交")
                }
                .onFailure { onResult(false, it.message ?: "追评失败") }
        }
    }

    fun enterStoreA() {
        // Success is silent; a failure shows its message as a toast, or nothing when the message
        // is null.
        val storeA = _state.value.storeA ?: return
        viewModelScope.launch {
            runCatching { customerApi.enterStoreA(storeA.id) }
                .onFailure { e -> e.message?.let { AppEvents.toast(it) } }
        }
    }

    fun navigateToStoreA() {
        // Navigation needs both coordinates; otherwise only a toast is shown.
        val store = _state.value.storeA ?: return
        val lat = store.lat
        val lng = store.lng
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
        // Opens the store-B home screen for the given id through the shared navigator.
        ServiceLocator.navigator.push(Route.DStoreB(id))
    }

    /**
     * Alias that toggles the myReviews card and marks it as touched.
     */
    fun toggleMyReviews() = toggleCard("myReviews")

    /**
     * Alias for toggleReviewExpand, flipping reviewExpanded.
     */
    fun toggleReviewExpanded() = toggleReviewExpand()

    /**
     * Shows whichever message addFollowUp reports, for success or failure, as a toast.
     */
    fun submitFollowUp(content: String) = addFollowUp(content) { _, msg -> AppEvents.toast(msg) }

    // 地图选点：选中的地点与套餐地点走同一个更换申请
    fun pickLocApplyOnMap(orderId: Long) {
        // The result callback is registered before the picker is pushed. A null pick, meaning
        // nothing was chosen, is ignored; otherwise the place is submitted directly, bypassing
        // locApplyIndex and using the current reason.
        MapPickHub.setOnResult { pick ->
            if (pick != null) submitLocApply(orderId, PackageLocationDto(pick.address, pick.name, pick.lat, pick.lng))
        }
        // The picker starts at the first shoot location; when there is none, every initial value
        // is null.
        val at = _state.value.shootLocations.firstOrNull()
        ServiceLocator.navigator.push(Route.LocationPicker(MapPickHub.initialJson(at?.lat, at?.lng, at?.name, at?.address)))
    }

}
