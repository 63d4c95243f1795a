package com.pritarel.app.ui.customer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.core.fieldOrNull
import com.pritarel.app.data.model.PackageBrief
import com.pritarel.app.data.model.PhotographerBrief
import com.pritarel.app.data.model.StoreAInfo
import com.pritarel.app.data.model.StoreBInfo
import com.pritarel.app.data.remote.CustomerApi
import com.pritarel.app.util.Format
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

class DOrderDetailViewModel : ViewModel() {

    private var loadJob: Job? = null
    private var loadVersion = 0L
    private var shootApptAutoOpened = false
    private val customerApi: CustomerApi = ServiceLocator.customerApi
    private val ordersApi = ServiceLocator.ordersApi
    private val autoPromptedSteps = mutableSetOf<String>()
    private var pendingAutoConfirmStep = ""

    fun load(orderId: Long, silent: Boolean = false) {
        // Ids of zero or less are ignored and leave the state unchanged.
        if (orderId <= 0L) return
        // Each call takes a new version; only the call holding the latest version may report
        // errors or clear the loading flags, so a cancelled older load cannot undo a newer one.
        val v = ++loadVersion
        loadJob?.cancel()
        // The full loading state appears only before any order is shown; later loads keep the
        // content visible. A silent load leaves the refreshing flag as it was.
        _state.update {
            it.copy(
                loading = it.order == null,
                refreshing = if (silent) it.refreshing else true,
                error = ""
            )
        }
        val newJob = viewModelScope.launch {
            try {
                val resp = ordersApi.detail(orderId)
                val raw = resp.order
                _state.update { it.copy(deliveries = resp.deliveries) }
                val storeB = decodeOrNull(resp.storeB, StoreBInfo.serializer())
                val storeA = resp.storeA?.let { decodeOrNull(it, StoreAInfo.serializer()) }
                val pkg = decodeOrNull(resp.packageInfo, PackageBrief.serializer())
                val photographer = decodeOrNull(resp.photographer, PhotographerBrief.serializer())
                val locations = pkg?.locations ?: emptyList()
                val shootLocations = buildShootLocations(raw, locations)
                val selectedObj = raw.selectLocation as? JsonObject
                val onlineFlag = selectedObj?.fieldOrNull("online")?.toString()
                val isOnlineSelected = onlineFlag == "true"
                // A place counts as having a location only when it is not online and both lat and
                // lng are present and not JSON null.
                val selectedHasCoord =
                    selectedObj != null && !isOnlineSelected &&
                        selectedObj.fieldOrNull("lat").let { it != null && it !is JsonNull } &&
                        selectedObj.fieldOrNull("lng").let { it != null && it !is JsonNull }
                val canChange = APPLY_LOCATION_STATUSES.contains(raw.status) && locations.isNotEmpty()
                // Shooting counts as started only after makeup has begun, never for makeup-only
                // orders, and only in the listed statuses.
                val isShootingStart =
                    raw.makeupStartedAt.isNotEmpty() &&
                        raw.serviceType != "makeup" &&
                        SHOOT_APPT_STATUSES.contains(raw.status)
                val shootAppointed = isShootingStart && raw.shootAppointedAt.isNotEmpty()
                val (capturedItems, delivItems) = buildReviewDisplays(
                    raw,
                    storeB,
                    photographer,
                    resp.reviews
                )
                // A failing log request only leaves the timeline empty
                val timeline = runCatching {
                    buildTimeline(customerApi.orderLogs(orderId))
                }.getOrDefault(emptyList())
                val makeupConfirmed =
                    resp.confirmations.any { c -> c.step == "confirm_makeup" }
                // A missing makeup artist id counts as 0, meaning no artist.
                val needConfirmMakeup =
                    (raw.makeupArtistId ?: 0L) > 0 &&
                        raw.makeupStartedAt.isNotEmpty() &&
                        !makeupConfirmed
                val canReviewStore = raw.status == "pending_review"
                // Null deliveries count as none, because null == false is false.
                val canDownloadShots =
                    resp.deliveries?.isEmpty() == false ||
                        raw.selectCloudUrl.isNotBlank() ||
                        raw.retouchCloudUrl.isNotBlank()
                // The prompt request is read here and cleared to null in the state update below,
                // so it is used by one load at most.
                val reviewPromptAfter = _state.value.reviewPromptAfter
                val reviewInfo = resp.reviewInfo
                var reviewPromptTarget: String? = null
                var reviewPromptStoreName = ""
                if (reviewPromptAfter != null && reviewInfo != null) {
                    val target = reviewInfo.pending.firstOrNull { p -> p.type == reviewPromptAfter }
                    if (target != null) {
                        reviewPromptTarget = target.type
                        reviewPromptStoreName = target.name.ifBlank { target.label }
                    }
                }
                val openMap = buildOpenMap(
                    raw,
                    needConfirmMakeup,
                    makeupConfirmed,
                    canReviewStore,
                    canDownloadShots
                )
                _state.update { current ->
                    val sameOrder = current.order?.id == orderId
                    // Contact fields the user changed for this order are kept on reload
                    val userEdited = sameOrder && (
                        current.contactWechat != (current.order?.customerWechat ?: "") ||
                            current.contactBackupPhone != (current.order?.customerBackupPhone ?: "")
                        )
                    // Sections the user opened or closed by hand keep their state on reload
                    val finalOpenMap = if (sameOrder) {
                        // On a duplicate key the right-hand map wins, so sections the user touched
                        // override the computed defaults.
                        openMap + current.openMap.filterKeys { k -> current.openMapTouched.contains(k) }
                    } else {
                        openMap
                    }
                    current.copy(
                        loading = false,
                        order = raw,
                        storeB = storeB,
                        storeA = storeA,
                        storeGeoReady = storeA?.lat != null && storeA.lng != null,
                        pkg = pkg,
                        photographer = photographer,
                        shootLocations = shootLocations,
                        locationList = locations,
                        locationResolved = Format.locationText(raw.selectLocation),
                        locationIsOnline = isOnlineSelected,
                        selectedHasCoord = selectedHasCoord,
                        capturedItems = capturedItems,
                        deliveriesItems = delivItems,
                        remark = raw.followUp,
                        followUpAt = raw.followUpAt,
                        contactWechat = if (userEdited) current.contactWechat else raw.customerWechat,
                        contactBackupPhone = if (userEdited) current.contactBackupPhone else raw.customerBackupPhone,
                        openMap = finalOpenMap,
                        confirmations = resp.confirmations,
                        verifyShots = parseVerifyShots(raw),
                        reviewPending = resp.reviewInfo?.pending ?: emptyList(),
                        storeServices = resp.services,
                        reviewPromptTarget = reviewPromptTarget,
                        reviewPromptStoreName = reviewPromptStoreName,
                        reviewPromptAfter = null,
                        canChangeLocation = canChange,
                        shootAppointed = shootAppointed,
                        isShootingStarted = isShootingStart,
                        progress = buildProgress(raw, needConfirmMakeup, makeupConfirmed),
                        timeline = timeline
                    )
                }
                ensureNotices()
                loadLocationChange(orderId)
                // An unconfirmed makeup step takes priority over the status-based step.
                val pendingStep = if (needConfirmMakeup) "confirm_makeup" else when (raw.status) {
                    "shooting" -> "confirm_complete"
                    "pending_retouch" -> "confirm_retouch"
                    else -> ""
                }
                // Saved even when empty, so a reload with nothing pending clears the previous
                // step.
                pendingAutoConfirmStep = pendingStep
                // Nothing opens while a confirm or appointment dialog is already showing. The
                // appointment dialog takes priority, and each dialog or step opens automatically
                // at most once for this ViewModel.
                if (_state.value.confirmStep.isBlank() && !_state.value.showShootAppt) {
                    if (isShootingStart && raw.shootAppointedAt.isBlank() && !shootApptAutoOpened) {
                        shootApptAutoOpened = true
                        openShootApptInternal(raw)
                    } else if (pendingStep.isNotEmpty() && !autoPromptedSteps.contains(pendingStep)) {
                        autoPromptedSteps.add(pendingStep)
                        openConfirm(pendingStep)
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a load replaced by a newer one is never shown as a
                // failure.
                throw e
            } catch (e: Exception) {
                // Errors from an outdated load are dropped.
                if (v == loadVersion) {
                    _state.update {
                        it.copy(error = e.message ?: "订单加载失败，请重试")
                    }
                }
            } finally {
                // Only the latest load may clear the loading flags
                if (v == loadVersion) {
                    _state.update { it.copy(loading = false, refreshing = false) }
                }
            }
        }
        loadJob = newJob
    }

}
