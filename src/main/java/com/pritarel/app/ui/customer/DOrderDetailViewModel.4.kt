package com.pritarel.app.ui.customer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.util.Format
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DOrderDetailViewModel : ViewModel() {
    private var shootApptAutoOpened = false
    private val customerApi = ServiceLocator.customerApi
    fun saveContact(orderId: Long) {
        // Blocks repeat taps. The flag is reset in finally, even when the call fails.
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
        it.copy(showLocApplyPicker = true, locApplyIndex = -1, locApplyReason = "")
    }
    fun closeLocApply() = _state.update { it.copy(showLocApplyPicker = false) }
    fun pickLocApply(index: Int) = _state.update { it.copy(locApplyIndex = index) }
    fun setLocApplyReason(v: String) = _state.update { it.copy(locApplyReason = v) }
    fun submitLocApply(orderId: Long) {
        val st = _state.value
        // getOrNull turns the -1 index set by openLocApply into null, so nothing is submitted
        // until a location is picked.
        val p = st.pkgLocations.getOrNull(st.locApplyIndex)
        if (p == null) { AppEvents.toast("请选择要更换的地点"); return }
        if (st.submittingLocApply) return
        _state.update { it.copy(submittingLocApply = true) }
        viewModelScope.launch {
            try {
                customerApi.applyLocationChange(
                    orderId, p.name.ifBlank { p.address }, p.address,
                    p.lat, p.lng, st.locApplyReason,
                )
                AppEvents.toast("申请已提交")
                _state.update { it.copy(showLocApplyPicker = false) }
                load(orderId)
            } catch (e: Exception) {
            } finally { _state.update { it.copy(submittingLocApply = false) } }
        }
    }
    // ===== 拍摄预约 =====
    fun openShootAppt() {
        val o = _state.value.order ?: return
        shootApptAutoOpened = true
        openShootApptInternal(o)
    }

    private fun openShootApptInternal(o: OrderItem) {
        val earliest = Format.addHoursText(1)
        val latest = Format.addHoursText(24)
        val minD = earliest.take(10)
        val maxD = latest.take(10)
        // 从后台填的「拍摄日期时间」派生：有具体时间且落在允许范围 -> 指定时间，否则协商确定。
        val dtMatch = Regex("""^(\d{4}-\d{2}-\d{2}) (\d{2}:\d{2})$""").find(o.shootTime)
        // A shoot time with no match or at exactly 00:00 counts as having no specific time, so the
        // sheet opens in negotiate mode.
        val initial = if (dtMatch != null && dtMatch.groupValues[2] != "00:00")
            "${dtMatch.groupValues[1]} ${dtMatch.groupValues[2]}" else ""
        // Plain string comparison works as time order only because both sides use the same
        // zero-padded "yyyy-MM-dd HH:mm" layout.
        val mode = if (initial.isNotEmpty() && initial >= earliest && initial <= latest)
            "specific" else "negotiate"
        // Uses the makeup date only when it falls inside the bookable window, otherwise the first
        // allowed day.
        val date0 = o.makeupTime.take(10).takeIf { it.isNotBlank() && it >= minD && it <= maxD } ?: minD
        applyShootApptDate(date0, if (mode == "specific") initial.takeLast(5) else "")
        _state.update {
            it.copy(
                shootApptAppointed = o.shootAppointedAt.isNotBlank(),
                showShootApptSheet = true,
                shootApptMode = mode,
                shootApptAltDates = "可选 $earliest ～ $latest",
                submittingShootAppt = false,
            )
        }
    }

    // 切换拍摄日期：时间不在该日的合法范围内则清空（首尾日按可约区间收窄）
    private fun applyShootApptDate(date: String, clock: String) {
        // The window is recomputed on each call, so it moves forward with the current time.
        val earliest = Format.addHoursText(1)
        val latest = Format.addHoursText(24)
        val minD = earliest.take(10)
        val maxD = latest.take(10)
        // Only the first and last day are narrowed. For example, an earliest of "… 14:30" limits
        // that day to 14:30 onward, and middle days allow 00:00 to 23:59.
        val minC = if (date == minD) earliest.takeLast(5) else "00:00"
        val maxC = if (date == maxD) latest.takeLast(5) else "23:59"
        // A clock outside the new day's range is cleared, not clamped.
        val c = clock.takeIf { it.isNotBlank() && it in minC..maxC } ?: ""
        _state.update {
            it.copy(shootApptDate = date, shootApptClock = c,
                shootApptStartDate = minD, shootApptEndDate = maxD,
                shootApptMinClock = minC, shootApptMaxClock = maxC)
        }
    }

    fun setShootApptMode(mode: String) = _state.update {
        // 切到「协商确定」时清掉已选时刻
        it.copy(shootApptMode = mode, shootApptClock = if (mode == "negotiate") "" else it.shootApptClock)
    }
    fun setShootApptDate(date: String) {
        val st = _state.value
        if (date < st.shootApptStartDate || date > st.shootApptEndDate) {
            AppEvents.toast("拍摄日期需在 ${st.shootApptStartDate} 至 ${st.shootApptEndDate} 之间")
            return
        }
        // Keeps the chosen clock only if it still fits the new day's limits.
        applyShootApptDate(date, st.shootApptClock)
    }
    fun setShootApptClock(clock: String) {
        val st = _state.value
        if (clock >= st.shootApptMinClock && clock <= st.shootApptMaxClock) {
            _state.update { it.copy(shootApptClock = clock) }
        } else {
            AppEvents.toast("请选择 ${st.shootApptMinClock} 至 ${st.shootApptMaxClock} 之间的时间")
        }
    }

}
