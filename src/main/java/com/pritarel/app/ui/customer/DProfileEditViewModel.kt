/*
 * Backs a profile edit form with one StateFlow of UiState that the screen observes. load fills the
 * fields from customerApi.dProfile and the on* setters each change one field. save sends the
 * fields through customerApi.updateDProfile, refreshes commonApi.me and pops the navigator.
 */
package com.pritarel.app.ui.customer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 达人资料编辑：手机号只读、姓名 / 头像 / 介绍可改；
 * 保存调 updateDProfile。
 */
class DProfileEditViewModel : ViewModel() {

    /**
     * loading starts true, so the form reads as loading until load completes.
     */
    data class UiState(
        val phone: String = "",
        val name: String = "",
        val avatar: String = "",
        val intro: String = "",
        val loading: Boolean = true,
        val saving: Boolean = false,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private val customerApi = ServiceLocator.customerApi
    private val commonApi = ServiceLocator.commonApi
    private val session = ServiceLocator.session

    /** 拉取达人资料回填表单；失败时只结束加载状态 */
    fun load() {
        // Set again so that a repeated load shows loading while its request runs.
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            try {
                val d = customerApi.dProfile().profile
                _state.update {
                    it.copy(
                        phone = d.phone,
                        name = d.name,
                        avatar = d.avatar,
                        intro = d.intro,
                        loading = false,
                    )
                }
            } catch (e: Exception) {
                // On failure the fields keep their current values.
                _state.update { u -> u.copy(loading = false) }
            }
        }
    }

    fun onName(v: String) { _state.update { it.copy(name = v) } }
    fun onAvatar(v: String) { _state.update { it.copy(avatar = v) } }
    fun onIntro(v: String) { _state.update { it.copy(intro = v) } }

    /** 校验姓名 → updateDProfile → 刷新 me() → 提示并回上一页；出错时静默，仅恢复保存状态 */
    fun save() {
        // The snapshot is taken once, so edits made after this point are not in the request.
        val s = _state.value
        // Returns early while a save is in flight, so repeated taps send one request.
        if (s.saving) return
        if (s.name.isBlank()) { AppEvents.toast("请填写姓名"); return }
        _state.update { it.copy(saving = true) }
        viewModelScope.launch {
            try {
                // Name and intro are trimmed, but avatar is sent as stored.
                customerApi.updateDProfile(s.name.trim(), s.avatar, s.intro.trim())
                // 刷新 me()，失败忽略
                runCatching { commonApi.me() }
                AppEvents.toast("资料已保存")
                ServiceLocator.navigator.pop()
            } catch (e: Exception) {
            } finally {
                // Runs on both success and failure, so the guard at the start of save is always
                // released.
                _state.update { it.copy(saving = false) }
            }
        }
    }
}
