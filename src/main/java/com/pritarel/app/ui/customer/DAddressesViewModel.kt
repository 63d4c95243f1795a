/*
 * Holds the customer address screen's state in one StateFlow: the address list from the customer
 * API, an add-address form and busy flags. load fills the list, the form setters and save drive
 * the add dialog, and save and delete both replace the list with the one the server returns. The
 * saving flag and deletingId block repeated requests, and failures only reset those flags or
 * loading.
 */
package com.pritarel.app.ui.customer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.CustomerAddressDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 收货地址 ViewModel：加载 / 添加 / 删除，无编辑。 */
class DAddressesViewModel : ViewModel() {

    /**
     * loading starts true so the screen shows progress until the first load ends; deletingId 0
     * means no delete is running.
     */
    data class UiState(
        val loading: Boolean = true,
        val list: List<CustomerAddressDto> = emptyList(),
        val showAdd: Boolean = false,
        val saving: Boolean = false,
        val deletingId: Long = 0,
        val formName: String = "",
        val formPhone: String = "",
        val formRegion: String = "",
        val formDetail: String = ""
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    private val api = ServiceLocator.customerApi

    fun load() {
        viewModelScope.launch {
            try {
                // If the request fails, the old list stays and loading still ends.
                _state.update { it.copy(loading = false, list = api.addresses().list) }
            } catch (_: Exception) { _state.update { it.copy(loading = false) } }
        }
    }

    fun openAdd() { _state.update { it.copy(showAdd = true) } }
    /**
     * Closing also clears every form field, so the dialog reopens blank.
     */
    fun closeAdd() { _state.update { it.copy(showAdd = false, formName = "", formPhone = "", formRegion = "", formDetail = "") } }
    fun onFormName(v: String) { _state.update { it.copy(formName = v) } }
    fun onFormPhone(v: String) { _state.update { it.copy(formPhone = v) } }
    fun onFormRegion(v: String) { _state.update { it.copy(formRegion = v) } }
    fun onFormDetail(v: String) { _state.update { it.copy(formDetail = v) } }

    /** 收货人/手机号/详细地址校验，省市区可空。 */
    fun save() {
        val s = _state.value
        // Drops save taps while a save is already running.
        if (s.saving) return
        val name = s.formName.trim(); val phone = s.formPhone.trim()
        if (name.isEmpty()) { AppEvents.toast("请填写收货人姓名"); return }
        // Needs exactly 11 digits starting with 1, so "13800000000" passes and "23800000000" or a
        // 10-digit number fails.
        if (!phone.matches(Regex("^1\\d{10}$"))) { AppEvents.toast("请填写正确的手机号"); return }
        if (s.formDetail.trim().isEmpty()) { AppEvents.toast("请填写详细地址"); return }
        _state.update { it.copy(saving = true) }
        viewModelScope.launch {
            try {
                // Sends values from the snapshot s taken before launch, so later edits are not
                // included; region may be blank.
                val r = api.addAddress(name, phone, s.formRegion.trim(), s.formDetail.trim())
                // Only success closes the dialog and clears the form, so after an error the
                // entered values stay for a retry.
                _state.update { it.copy(list = r.list, showAdd = false, formName = "", formPhone = "", formRegion = "", formDetail = "") }
                AppEvents.toast("已保存")
            } catch (_: Exception) {
            } finally { _state.update { it.copy(saving = false) } }
        }
    }

    fun delete(id: Long) {
        // Allows one delete at a time; taps on any address are ignored until deletingId goes back
        // to 0.
        if (_state.value.deletingId != 0L) return
        _state.update { it.copy(deletingId = id) }
        viewModelScope.launch {
            try {
                val r = api.deleteAddress(id)
                _state.update { it.copy(list = r.list, deletingId = 0) }
                AppEvents.toast("已删除")
            } catch (_: Exception) { _state.update { it.copy(deletingId = 0) } }
        }
    }
}
