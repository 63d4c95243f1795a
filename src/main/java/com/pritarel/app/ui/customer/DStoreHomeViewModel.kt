/*
 * Runs the customer D-side store screen in two modes: with no scanned store it lists stores, and
 * with a store token it shows that store's self-service packages. With no store, the list is
 * fetched by keyword and narrowed to the saved city on the client side. With a token, loadStore
 * fetches the store's QR data, builds tabs from the service types present, and applyFilter narrows
 * packages by tab and keyword. All screen data sits in one StateFlow, while the last token and the
 * pending-scan flag go to SharedPreferences through the Context held on the companion. init
 * restores a saved store, and onShow is the entry point on each visit.
 */
package com.pritarel.app.ui.customer

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.NoticePrefs
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.AnnouncementItem
import com.pritarel.app.data.model.DSelfPackage
import com.pritarel.app.data.model.DStoreBrief
import com.pritarel.app.data.model.DStoreInfo
import com.pritarel.app.data.model.DStoreQrResponse
import com.pritarel.app.ui.customer.city.CityData
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 从地址字符串里抽市名；未识别返回空串。 */
fun cityOf(address: String): String = CityData.cityFromText(address) ?: ""

/**
 * 顾客 D 端 · 门店浏览逻辑。
 * 无门店态：列出所有门店卡片（按城市筛选）；有门店态：扫码自助购套餐（推荐 / 分组 tabs）。
 */
class DStoreHomeViewModel : ViewModel() {

    companion object {
        const val PREFS = "pritarel_d_store"
        const val KEY_CITY = "dCityFilter"
        private const val KEY_LAST_TOKEN = "dLastStoreToken"
        private const val KEY_PENDING_SCAN = "pendingSelfOrderScan"
        /**
         * Sets the fixed order of the service tabs; only types that have at least one package
         * become tabs.
         */
        val SERVICE_ORDER = listOf("makeup", "photography", "both")
        // 最近一次成功加载的门店二维码结果
        @Volatile
        var lastStoreQr: DStoreQrResponse? = null

        @Volatile
        var appContextHolder: Context? = null
            private set

        fun setAppContextHolder(context: Context) { appContextHolder = context }
    }

    /**
     * Returns null when no Context was captured, and every persistence call below then does
     * nothing.
     */
    private fun getPrefs(): SharedPreferences? = contextRef?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Captured once at construction, so setAppContextHolder must run before this ViewModel is
     * created for preferences to work.
     */
    private var contextRef: Context? = appContextHolder

    /**
     * visibleStores takes a store's city from its address and falls back to locationName when the
     * address gives none; a blank city shows every store.
     */
    data class UiState(
        // 自助购：无有效 token → 无门店态（拉门店列表）；有 → 有门店态（拉扫码套餐）。
        val token: String = "",
        val store: DStoreInfo? = null,
        val hasStore: Boolean = false,
        val storePending: Boolean = false,     // 门店决议中：阻止重复拉门店列表

        val open: Boolean = false,
        val loading: Boolean = false,
        val allPackages: List<DSelfPackage> = emptyList(),
        val visiblePackages: List<DSelfPackage> = emptyList(),
        val tabs: List<Pair<String, String>> = emptyList(),   // (key, label)
        val showTabs: Boolean = false,
        val activeType: String = "all",
        val keyword: String = "",
        // 无门店态
        val stores: List<DStoreBrief> = emptyList(),
        val storesLoading: Boolean = false,
        val storeKeyword: String = "",
        val city: String = "",
        // 公告
        val notices: List<AnnouncementItem> = emptyList(),
    ) {
        /** 当前筛选城市下的门店（无城市筛选则全部；客户端按地址/地点名取城市） */
        val visibleStores: List<DStoreBrief>
            get() = if (city.isBlank()) stores else stores.filter {
                (cityOf(it.address).ifBlank { cityOf(it.locationName) }) == city
            }
    }

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    /** 是否因扫码而进入登录页（回来后自动跳扫码） */
    var pendingScan: Boolean = false
        private set

    private var searchJob: Job? = null

    init {
        // Keeps the unread watcher running for the life of viewModelScope; the callback ignores
        // both values.
        viewModelScope.launch { ServiceLocator.commonApi.watchUnread { _, _ -> } }
        syncSavedCity()
        // 冷启动/重进时恢复上次扫码门店
        val saved = getPrefs()?.getString(KEY_LAST_TOKEN, null)
        // Setting storePending before the fetch stops onShow from also loading the store list
        // while the saved store resolves.
        if (!saved.isNullOrBlank()) {
            _state.update { it.copy(token = saved, storePending = true) }
            loadStore(saved)
        }
    }

    fun onShow(onScan: () -> Unit) {
        // 每次回到本页都重新同步城市
        syncSavedCity()
        viewModelScope.launch { loadNotice() }
        // A pending scan takes priority over everything else and is cleared in memory and in
        // preferences first, so onScan fires only once per login.
        if (pendingScan) {
            pendingScan = false
            getPrefs()?.edit()?.remove(KEY_PENDING_SCAN)?.apply()
            onScan()
            return
        }
        val s = _state.value
        // Same-store refresh with silent=true keeps the packages on screen while the data updates.
        if (s.hasStore) { loadStore(s.token, silent = true); return }
        // 没有门店且不在决议中：已保存上次门店 token 时不拉门店列表
        if (s.storePending) return
        val saved = getPrefs()?.getString(KEY_LAST_TOKEN, null).orEmpty()
        // A saved token means a store will be restored, so the list is not fetched.
        if (saved.isNotBlank()) return
        loadStores()
    }

    fun markPendingScanForLogin() { pendingScan = true; getPrefs()?.edit()?.putBoolean(KEY_PENDING_SCAN, true)?.apply() }

    /**
     * Failures are swallowed, so the earlier notices stay on screen.
     */
    private suspend fun loadNotice() {
        try {
            val list = ServiceLocator.commonApi.announcements("D").list
            val closed = NoticePrefs.closedIds("D")
            _state.update { it.copy(notices = list.filter { n -> n.id !in closed }) }
        } catch (e: Exception) {
        }
    }

    fun closeNotice(id: Long) {
        NoticePrefs.close("D", id)
        _state.update { it.copy(notices = it.notices.filter { n -> n.id != id }) }
    }

    // ── 无门店态 ──
    fun loadStores() {
        _state.update { it.copy(storesLoading = true) }
        viewModelScope.launch {
            try {
                // The keyword is read when the request runs, so a debounced call uses the latest
                // text.
                val r = ServiceLocator.customerApi.stores(_state.value.storeKeyword)
                _state.update { it.copy(stores = r.stores, storesLoading = false) }
            } catch (e: Exception) {
                _state.update { it.copy(storesLoading = false) }
            }
        }
    }

    /** 从已保存的城市筛选同步城市 */
    private fun syncSavedCity() {
        val saved = getPrefs()?.getString(KEY_CITY, "").orEmpty()
        // A saved address is reduced to the city the extractor finds; a value it cannot parse is
        // used as it is.
        val want = cityOf(saved).ifBlank { saved }
        _state.update { it.copy(city = want) }
    }

    fun onStoreSearch(keyword: String) {
        _state.update { it.copy(storeKeyword = keyword) }
        // This debounces the search: each keystroke cancels the pending job, so three keystrokes
        // within 300 ms send one request.
        searchJob?.cancel()
        searchJob = viewModelScope.launch { delay(300); loadStores() }
    }

    // ── 有门店态 ──
    /**
     * 扫码换店 / 落地回显
     * - 普通进入（silent=false）：先重置为空态
     * - silent=true：仅当 token 变了才重置并展示加载；同一店静默更新
     */
    fun loadStore(token: String, silent: Boolean = false) {
        if (token.isBlank()) return
        // Example: with silent=true, hasStore=true and an unchanged token, keepView is true and no
        // reset happens; a different token resets the view.
        val keepView = silent && _state.value.hasStore && _state.value.token == token
        if (!keepView) {
            _state.update {
                it.copy(token = token, store = null, hasStore = false, storePending = true, open = false, loading = true,
                    allPackages = emptyList(), visiblePackages = emptyList(), tabs = emptyList(), showTabs = false,
                    activeType = "all", keyword = "")
            }
        }
        viewModelScope.launch {
            try {
                val qr = ServiceLocator.customerApi.storeQr(token)
                val types = qr.selfPackages
                // Example: if the packages have types makeup and both, tabKeys is [makeup, both]
                // and tabs are all→推荐 followed by those two, using each key as its label when
                // serviceTypes has no match; showTabs is true. If only makeup is present, showTabs
                // is false.
                val tabKeys = SERVICE_ORDER.filter { t -> types.any { it.serviceType == t } }
                val tabs = listOf("all" to "推荐") +
                    tabKeys.map { k -> k to (qr.serviceTypes.find { it.value == k }?.label ?: k) }
                // The token is persisted only after a successful fetch.
                getPrefs()?.edit()?.putString(KEY_LAST_TOKEN, token)?.apply()
                lastStoreQr = qr
                _state.update {
                    it.copy(token = token, store = qr.store, hasStore = true, storePending = true,
                        open = qr.open, loading = false, allPackages = types, tabs = tabs,
                        showTabs = tabKeys.size >= 2)
                }
                // Runs after the update because applyFilter reads allPackages and the tab from
                // _state.value.
                applyFilter()
            } catch (e: Exception) {
                // A failed silent refresh keeps the current store, while any other failure drops
                // to the store list.
                if (keepView) _state.update { it.copy(loading = false) }
                else {
                    // 加载失败：清掉无效 token，回退到「无门店态」
                    _state.update { it.copy(token = "", storePending = false, loading = false) }
                    loadStores()
                }
            }
        }
    }

    /** 退出当前扫码门店回到门店列表 */
    fun exitStore() { getPrefs()?.edit()?.remove(KEY_LAST_TOKEN)?.apply()
        _state.update { it.copy(token = "", store = null, hasStore = false, storePending = false,
            open = false, allPackages = emptyList(), visiblePackages = emptyList(),
            tabs = emptyList(), showTabs = false, activeType = "all", keyword = "") }
        loadStores()
    }

    /**
     * Choosing the tab that is already active does nothing.
     */
    fun onTab(value: String) { if (value == _state.value.activeType) return; _state.update { it.copy(activeType = value) }; applyFilter() }
    fun onSearch(keyword: String) { _state.update { it.copy(keyword = keyword) }; applyFilter() }

    private fun applyFilter() {
        val s = _state.value
        // The keyword is trimmed and lowercased, then matched as a substring of the name, includes
        // and location names, using the address when a name is blank.
        val kw = s.keyword.trim().lowercase()
        val visible = s.allPackages.filter { p ->
            if (s.activeType != "all" && p.serviceType != s.activeType) return@filter false
            if (kw.isNotEmpty()) {
                val hay = (p.name + " " + p.includes + " " + p.locations.joinToString(" ") {
                    it.name.ifBlank { it.address }
                }).lowercase()
                if (hay.contains(kw).not()) return@filter false
            }
            true
        }
        _state.update { it.copy(visiblePackages = visible) }
    }

    /** 未登录先去登录（标记 pendingScan，登录后回来自动跳扫码），已登录直接扫码。 */
    fun requireLoginOrScan(alreadyLoggedIn: Boolean, goLogin: () -> Unit, onScan: () -> Unit) {
        // Without login this marks the pending scan before going to login, so onShow runs the scan
        // on return.
        if (alreadyLoggedIn) onScan() else { markPendingScanForLogin(); AppEvents.toast("请先登录后再扫码"); goLogin() }
    }
}
