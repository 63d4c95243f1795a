/*
 * Backs the order form for one self-service package of a store. load takes the store and package
 * from DStoreHomeViewModel.lastStoreQr instead of fetching them. Form handlers copy each edit into
 * one immutable UiState exposed as a StateFlow. submit validates that state, builds a JSON array
 * of the chosen locations and calls customerApi.createSelfOrder in viewModelScope. load must run
 * first, because toggleLoc and submit work on the locations it fills in, and problems are reported
 * through AppEvents.toast rather than state fields.
 */
package com.pritarel.app.ui.customer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.DSelfPackage
import com.pritarel.app.data.model.DStoreInfo
import com.pritarel.app.data.model.PackageLocationDto
import com.pritarel.app.util.Format
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class DStoreOrderViewModel(
    private val storeAId: Long,
    private val spId: Long,
) : ViewModel() {

    /**
     * selectedIndexes holds positions in pkgLocations, not location ids, so it is only meaningful
     * against the list set by load.
     */
    data class UiState(
        val loading: Boolean = true,
        val submitting: Boolean = false,
        val store: DStoreInfo? = null,
        val pkg: DSelfPackage? = null,
        val customerName: String = "",
        val customerBackupPhone: String = "",
        val customerWechat: String = "",
        /** negotiate=待定 | specific=指定时间 */
        val shootTimeMode: String = "negotiate",
        val shootDate: String = Format.todayStr(),
        val shootClock: String = "",
        val pkgLocations: List<PackageLocationDto> = emptyList(),
        val locationLimit: Int = 1,
        val selectedIndexes: Set<Int> = emptySet(),
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    fun load() {
        val s = _state.value
        /**
         * Skips reloading once a package is present so later calls don't reset the user's picks;
         * after a failed load pkg stays null, so the next call retries.
         */
        if (!s.loading && s.pkg != null) return
        val qr = DStoreHomeViewModel.lastStoreQr
        /**
         * A cached QR result from a different store is rejected, so the form never mixes one store
         * with another store's packages.
         */
        if (qr == null || qr.store.id != storeAId) {
            AppEvents.toast("门店数据已失效，请从门店页重新进入")
            _state.update { it.copy(loading = false) }
            return
        }
        val pkg = qr.selfPackages.firstOrNull { it.id == spId }
        if (pkg == null) {
            AppEvents.toast("套餐不存在或已下架")
            _state.update { it.copy(loading = false) }
            return
        }
        // 默认选中第一个地点
        val defaultSelected = if (pkg.locations.isNotEmpty()) setOf(0) else emptySet()
        /**
         * When the package limit is zero or negative, the limit becomes the location count, at
         * least 1: a limit of 0 with 3 locations gives 3, and with no locations gives 1.
         */
        _state.update {
            it.copy(
                loading = false,
                store = qr.store,
                pkg = pkg,
                pkgLocations = pkg.locations,
                locationLimit = if (pkg.locationLimit > 0) pkg.locationLimit else pkg.locations.size.coerceAtLeast(1),
                selectedIndexes = defaultSelected,
            )
        }
    }

    // —— 表单交互 ——
    fun onName(v: String) = _state.update { it.copy(customerName = v) }
    fun onBackupPhone(v: String) = _state.update { it.copy(customerBackupPhone = v) }
    fun onWechat(v: String) = _state.update { it.copy(customerWechat = v) }
    fun onDate(v: String) = _state.update { it.copy(shootDate = v) }
    fun onClock(v: String) = _state.update { it.copy(shootClock = v) }

    /** 拍摄时间模式切换：negotiate 一键清空已选时分 */
    fun onTimeMode(mode: String) {
        _state.update {
            it.copy(
                shootTimeMode = mode,
                shootClock = if (mode == "negotiate") "" else it.shootClock,
            )
        }
    }

    /** 地点切换：必选至少1个 + 上限控制 */
    fun toggleLoc(index: Int) {
        val s = _state.value
        // Coercing to 1 keeps the checks below meaningful even if the stored limit were below 1.
        val limit = s.locationLimit.coerceAtLeast(1)
        val latest = s.selectedIndexes.toMutableSet()
        if (index in latest) {
            // Tapping a selected item cannot empty the set here, which is how the "at least one"
            // rule holds.
            if (s.pkgLocations.size == 1 || limit == 1) return // 至少选1个；上限1时不可取消
            latest.remove(index)
        } else {
            // With a limit of 1 a new tap replaces the old pick; otherwise, with a limit of 2 and
            // {0,1} selected, tapping 2 shows the toast and keeps {0,1}.
            if (limit == 1) latest.clear()
            else if (latest.size >= limit) {
                AppEvents.toast("最多可选 $limit 个地点"); return
            }
            latest.add(index)
        }
        _state.update { it.copy(selectedIndexes = latest) }
    }

    /** 校验 → 提交下单 */
    fun submit(onDone: (Long) -> Unit) {
        val s = _state.value
        if (s.submitting) return
        val name = s.customerName.trim()
        if (name.isEmpty()) { AppEvents.toast("请填写您的姓名"); return }
        val backup = s.customerBackupPhone.trim()
        // After trimming, the backup number must be exactly 11 digits starting with 1.
        if (!Regex("^1\\d{10}$").matches(backup)) { AppEvents.toast("请填写正确的备用手机号"); return }
        val wechat = s.customerWechat.trim()
        if (wechat.length > 40) { AppEvents.toast("微信号不能超过 40 个字"); return }
        if (s.shootTimeMode == "specific" && (s.shootDate.isEmpty() || s.shootClock.isEmpty())) {
            AppEvents.toast("请选择化妆日期与具体时间"); return
        }
        if (s.pkgLocations.isNotEmpty() && s.selectedIndexes.isEmpty()) {
            AppEvents.toast("请至少选择 1 个拍摄地点"); return
        }
        // specific 传 "date clock"；否则有日期时传 "date 00:00"，无日期传空串
        val makeupTime = when {
            s.shootTimeMode == "specific" && s.shootDate.isNotEmpty() && s.shootClock.isNotEmpty() ->
                "${s.shootDate} ${s.shootClock}"
            // Negotiate mode still sends the date with "00:00", and any time ending in "00:00"
            // skips the past-time check below.
            s.shootDate.isNotEmpty() -> "${s.shootDate} 00:00"
            else -> ""
        }
        // 以 00:00 结尾的时间不做"已过期"判断
        if (makeupTime.isNotEmpty() && !makeupTime.endsWith("00:00") && Format.isPast(makeupTime)) {
            AppEvents.toast("请选择晚于当前的时间")
            return
        }
        // Sorting makes the payload follow list order instead of tap order; indexes outside
        // pkgLocations are skipped below.
        val indexes = s.selectedIndexes.sorted()

        val payload = buildJsonArray {
            indexes.forEach { i ->
                val loc = s.pkgLocations.getOrNull(i) ?: return@forEach
                add(buildJsonObject {
                    put("address", loc.address)
                    // lat and lng keys are left out entirely when null.
                    loc.lat?.let { put("lat", it) }
                    loc.lng?.let { put("lng", it) }
                    put("name", loc.name)
                })
            }
        }

        // Set before launching so a second tap returns at the submitting check.
        _state.update { it.copy(submitting = true) }
        viewModelScope.launch {
            try {
                val res = ServiceLocator.customerApi
                    .createSelfOrder(storeAId, spId, name, backup, wechat, makeupTime, payload)
                // The id is taken from the order object's text form; anything that does not parse
                // as a Long gives 0, and onDone only runs for a positive id.
                val orderId = (res as? JsonObject)?.get("order")?.let { it as? JsonObject }
                    ?.get("id")?.toString()?.toLongOrNull() ?: 0L
                _state.update { it.copy(submitting = false) }
                AppEvents.toast("下单成功，线下付款待门店确认")
                if (orderId > 0) onDone(orderId)
            } catch (_: Exception) {
                // On failure only the flag is cleared, so the user can submit again.
                _state.update { it.copy(submitting = false) }
            }
        }
    }

}
