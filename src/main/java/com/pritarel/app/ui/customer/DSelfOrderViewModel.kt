/*
 * Drives a customer self-order screen. In create mode a scanned store token loads the store's
 * packages, the customer uploads evidence screenshots, and one screenshot is sent to a remote
 * match call that picks the package. In edit mode an existing pending_verify order is loaded for
 * changes instead. All screen data lives in one UiState held in a MutableStateFlow and replaced
 * through copy, while network work runs in viewModelScope. Revision counters are read before each
 * call and checked after it, so results from a superseded scan, image pick or recognition are
 * dropped. setPickingKind must come before onPickedImage, and submit checks the form in a fixed
 * order before it calls one of two order APIs.
 */
package com.pritarel.app.ui.customer

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.DOnlinePackage
import com.pritarel.app.data.model.DStoreInfo
import com.pritarel.app.data.model.OnlineChannelBinding
import com.pritarel.app.data.model.PackageLocationDto
import com.pritarel.app.data.remote.PackageMatch
import com.pritarel.app.util.Format
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * An editOrderId above zero switches the screen into edit mode in init. A non-blank initialToken
 * makes onShow load that store without scanning.
 */
class DSelfOrderViewModel(
    internal val storeAId: Long,
    /**
     * 0 = 新下单；> 0 = 编辑待核对（pending_verify）的订单。编辑与新下单用
     * 同一页面与状态，仅首次加载与提交接口不同。
     */
    internal val editOrderId: Long = 0L,
    /** 扫码带入的 token；非空时页面显示即直接加载该门店 */
    private val initialToken: String = "",
) : ViewModel() {

    /**
     * Set the first time onShow fires the scan callback, so the automatic scan happens at most
     * once for this instance.
     */
    private var autoScanConsumed = false
    /**
     * One immutable snapshot of the screen. Every change produces a new copy through
     * _state.update, so observers never see a half-applied change.
     */
    data class UiState(
        /** "create" = 新下单；"edit" = 编辑被驳回订单 */
        val mode: String = "create",
        val loading: Boolean = true,
        val submitting: Boolean = false,
        /** 入驻门店（展示用；null 表示尚未扫描/未绑定） */
        val store: DStoreInfo? = null,
        val open: Boolean = false,
        val packages: List<DOnlinePackage> = emptyList(),
        val selectedId: Long = 0L,
        /** 实际提交的套餐 ID */
        val submitPackageId: Long = 0L,
        /** 正在识别截图中的套餐 */
        val recognizing: Boolean = false,
        /** 正在处理的凭证槽位；为空时才允许提交 */
        val processingShots: Set<String> = emptySet(),
        // 加载失败（非"未入驻"情形）：展示错误 + 重试，而不是误报"需先入驻本店"
        val loadError: String = "",
        val aiHint: String = "",
        val aiMatched: Boolean = false,
        /** 识别失败，需从全部套餐中手动选择 */
        val aiFailed: Boolean = false,
        /** 客户平台账号；没有时为空 */
        val customerAccount: String = "",
        val customerName: String = "",
        // 备用手机号（可改）；微信号选填
        val customerBackupPhone: String = "",
        val customerWechat: String = "",
        /** negotiate = 时间待协商（新建默认）；specific = 具体化妆时间 */
        val shootTimeMode: String = "negotiate",
        val shootDate: String = Format.todayStr(),
        val shootClock: String = "",
        // 拍摄地点：可点击勾选，最多 locationLimit 个
        val pkgLocations: List<PackageLocationDto> = emptyList(),
        val locationLimit: Int = 1,
        val selectedIndexes: Set<Int> = emptySet(),
        // 凭证槽位
        val shots: List<DSelfOrderShot> = EVIDENCE_KINDS.map { (kind, label, hint) ->
            DSelfOrderShot(kind, label, hint)
        },
        val rejectReason: String = "",
        /** 非空时展示整屏图片预览 */
        val previewUrl: String? = null,
    )

    /**
     * Only this class and its module write the state; the UI reads it through the read-only state
     * below.
     */
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** 正在补传哪个凭证槽位（选图回调后消费并清空） */
    var pickingKind: String = ""
        private set

    /**
     * Must be called before the image picker opens, because onPickedImage reads the kind and
     * clears it; an empty or unknown kind makes the picked image be ignored.
     */
    fun setPickingKind(kind: String) { pickingKind = kind }

    /** 最近一次加载的 token，供重试使用 */
    private var loadedToken = ""
    /**
     * Incremented on every scan. Uploads and recognitions capture it and drop their results if a
     * newer scan has replaced the store.
     */
    internal var storeRevision = 0L
    /**
     * Bumped by manual package picks and by location toggles, including taps that change nothing.
     */
    internal var choiceRevision = 0L
    /**
     * Bumped by invalidateRecognition, by each recognition request and by submit; a recognition
     * result is applied only while this still equals the value the request captured.
     */
    private var evidenceRevision = 0L
    /**
     * Per-slot pick counter keyed by kind. Picking twice in one slot gives revisions 1 and 2, so
     * the first upload finds revision 2 stored and discards its URL.
     */
    internal val shotRevisions = mutableMapOf<String, Long>()
    private var recognitionJob: Job? = null
    /**
     * True once the customer picks a package by hand; later recognition then keeps that choice and
     * only backfills the account. It is reset by a new scan, by recognizeAgain and by evidence
     * changes that count as new evidence.
     */
    internal var manualSelection = false

    init {
        // Edit mode keeps loading true until loadOrder finishes; create mode clears it at once, so
        // the scan prompt can show.
        if (editOrderId > 0L) _state.update { it.copy(mode = "edit") } else _state.update { it.copy(loading = false) }
    }

    /** 凭证变化后，旧识别结果立即失效 */
    private fun invalidateRecognition() {
        // Bumping the counter makes an in-flight recognition fail its isCurrent check even if the
        // cancel below arrives after the response.
        evidenceRevision += 1
        recognitionJob?.cancel()
        // Clears the hint, the match flags and the backfilled account, but leaves the selected
        // package to the callers.
        _state.update {
            it.copy(
                recognizing = false, aiHint = "", aiMatched = false, aiFailed = false,
                customerAccount = "",
            )
        }
    }

    /** 页面显示时的自动动作；自动扫码只触发一次 */
    fun onShow(autoScan: Boolean, onScan: () -> Unit) {
        // Edit mode never scans. It loads the order only while no store is shown, so a repeat show
        // after a finished load does nothing.
        if (_state.value.mode == "edit") {
            if (editOrderId > 0L && _state.value.store == null) loadOrder()
            return
        }
        // A token passed in takes priority over auto-scan. Because store stays null until a load
        // succeeds, each show during a failed load retries the token.
        if (initialToken.isNotBlank() && _state.value.store == null) {
            onScanned(initialToken)
        } else if (autoScan && _state.value.store == null && !autoScanConsumed) {
            autoScanConsumed = true
            onScan()
        }
    }

    /** 解析扫码所得凭证并加载门店信息 */
    fun onScanned(token: String) {
        // Ignored during submission, so the store behind a pending request cannot change.
        if (_state.value.submitting) return
        // Captured so the responses below can tell whether a newer scan happened meanwhile.
        val revision = ++storeRevision
        // Kept for retryLoad.
        loadedToken = token
        invalidateRecognition()
        manualSelection = false
        // Clears the previous store, packages, selection, slot progress and locations before the
        // request, so nothing from the old store can be picked or submitted.
        _state.update { it.copy(
            loading = true, store = null, packages = emptyList(), selectedId = 0L,
            submitPackageId = 0L, processingShots = emptySet(), loadError = "",
            pkgLocations = emptyList(), selectedIndexes = emptySet(),
        ) }
        viewModelScope.launch {
            try {
                val req = RedeemRequest(token = token)
                val resp = ServiceLocator.consumerApi.redeemPreview(req)
                // Drops the response if another scan started while this one was in flight.
                if (revision != storeRevision) return@launch
                val info = DStoreInfo(resp.store.id, resp.store.name)
                // Prices arrive as strings; a value that does not parse becomes 0.0.
                val list = resp.packages.map { p ->
                    DOnlinePackage(
                        id = p.id,
                        name = p.name,
                        price = p.price.toDoubleOrNull() ?: 0.0,
                        description = p.description,
                        channel = p.channel,
                        subCategory = p.subCategory,
                        locations = p.locations,
                        coverUrl = p.coverUrl,
                        channels = p.channels.map { c ->
                            OnlineChannelBinding(
                                id = c.id,
                                channel = c.channel,
                                productCode = c.productCode,
                                price = c.price.toDoubleOrNull() ?: 0.0,
                            )
                        },
                    )
                }
                // 入驻门店已下架/合作暂停（open=false）：照常展示（套餐照常可见），
                // 但告知客户不接受在线提交
                val customerName = "${ServiceLocator.tokenStore.name}".substringBefore('_')
                    .takeIf { it.isNotBlank() }.orEmpty()
                // Checked again right before the write, after the response has been mapped.
                if (revision != storeRevision) return@launch
                _state.update { it.copy(
                    loading = false, store = info, open = resp.store.open, packages = list,
                    customerName = customerName,
                    customerBackupPhone = ServiceLocator.tokenStore.phone.orEmpty(),
                ) }
            } catch (c: CancellationException) {
                // 取消不是业务失败：保持原状态并继续抛出
                throw c
            } catch (e: Exception) {
                // A failure from an outdated scan must not overwrite the current store's state.
                if (revision != storeRevision) return@launch
                // A non-blank loadError makes submit refuse until a retry succeeds.
                _state.update { st -> st.copy(loading = false, loadError = e.message.orEmpty()) }
            }
        }
    }

    /** 重新加载订单或最近扫码的门店 */
    fun retryLoad() {
        // In create mode this replays the last scanned token; if nothing was scanned yet, it does
        // nothing.
        if (_state.value.mode == "edit") loadOrder()
        else loadedToken.takeIf { it.isNotBlank() }?.let(::onScanned)
    }

    fun pickPackage(pkg: DOnlinePackage) {
        val current = _state.value
        // Ignores taps while busy and packages missing from the current list, such as an item left
        // over from a previous store.
        if (current.submitting || current.loading || current.packages.none { it.id == pkg.id }) return
        choiceRevision += 1
        // From here on, recognition results no longer replace this choice.
        manualSelection = true
        // Picking the already-selected package again keeps the customer's location choices.
        val locationChanged = current.selectedId != pkg.id
        _state.update {
            // A manual pick submits the package id itself, while recognition may submit a channel
            // binding id instead.
            it.copy(
                selectedId = pkg.id, submitPackageId = pkg.id,
                aiHint = "已手动选择：${pkg.name}，提交后由门店重点核对", aiMatched = false,
            )
        }
        if (locationChanged) syncLocations(pkg)
    }

    /**
     * Resets the location options for a package, or clears them for null. The first option is
     * pre-selected.
     */
    internal fun syncLocations(pkg: DOnlinePackage?) {
        val options = pkg?.locations.orEmpty()
        _state.update {
            // The limit is the package's positive locationLimit, otherwise the option count with a
            // minimum of one. For example, three options with limit 0 give a limit of 3, and no
            // package gives 1.
            it.copy(
                pkgLocations = options,
                locationLimit = (pkg?.locationLimit ?: 0).takeIf { limit -> limit > 0 }
                    ?: options.size.coerceAtLeast(1),
                selectedIndexes = if (options.isNotEmpty()) setOf(0) else emptySet(),
            )
        }
    }

    /** 任何图片变化都使整条上传和识别任务失效；老结果不能覆盖新图 */
    private fun beginShotChange(kind: String): Long {
        // Starts the next revision for this slot; in-flight work for the slot holds the old number
        // and is then discarded.
        val revision = (shotRevisions[kind] ?: 0L) + 1
        shotRevisions[kind] = revision
        // The recognition-source slot always counts as new evidence. Other slots count only while
        // no package was picked by hand.
        val evidenceChanged = kind == AI_SOURCE_KIND || !manualSelection
        invalidateRecognition()
        // Only create mode drops the chosen package; an edited order keeps its package.
        if (_state.value.mode == "create" && evidenceChanged) {
            manualSelection = false
            _state.update { it.copy(selectedId = 0L, submitPackageId = 0L) }
            syncLocations(null)
        }
        // The slot is rebuilt from its kind, label and hint alone, so its URL and filled flag
        // reset until the upload finishes.
        _state.update { st ->
            st.copy(shots = st.shots.map {
                if (it.kind == kind) DSelfOrderShot(it.kind, it.label, it.hint) else it
            })
        }
        return revision
    }

    fun onPickedImage(context: Context, uri: Uri) {
        // Consumes the kind set by setPickingKind, so a stray second callback cannot reuse it.
        val kind = pickingKind
        pickingKind = ""
        if (_state.value.submitting || EVIDENCE_KINDS.none { it.first == kind }) return
        // This local copy shadows the field, which is why the checks below compare it with
        // this.storeRevision.
        val storeRevision = storeRevision
        val shotRevision = beginShotChange(kind)
        // A slot in processingShots blocks submit and recognizeCurrentEvidence until its upload
        // ends.
        _state.update { it.copy(processingShots = it.processingShots + kind) }
        // Still the slot's latest pick, in the same store.
        fun pickIsCurrent() = shotRevision == shotRevisions[kind] && storeRevision == this.storeRevision
        viewModelScope.launch {
            val url = try {
                ServiceLocator.api.uploadImage(context, uri, "evidence").url
            } catch (c: CancellationException) {
                // 取消不能误报为上传失败
                throw c
            } catch (e: Exception) {
                // The error toast appears only for the same store while the slot still shows as
                // processing.
                if (storeRevision == this@DSelfOrderViewModel.storeRevision &&
                    kind in _state.value.processingShots) {
                    AppEvents.toast(e.message ?: "凭证上传失败")
                }
                // The failed pick leaves its slot empty and no longer processing, as clearShot does.
                if (pickIsCurrent()) {
                    _state.update { it.copy(processingShots = it.processingShots - kind) }
                    recognizeCurrentEvidence()
                }
                // A null URL ends the coroutine through the elvis return below.
                null
            } ?: return@launch
            // A newer pick or scan owns the slot now, so this URL is dropped.
            if (!pickIsCurrent()) return@launch
            _state.update { st ->
                st.copy(
                    processingShots = st.processingShots - kind,
                    shots = st.shots.map { if (it.kind == kind) it.copy(url = url, filled = true) else it },
                )
            }
            // Only the recognition-source slot starts recognition directly with its new URL.
            if (kind == AI_SOURCE_KIND) recognizePackage(url)
        }
    }

    /**
     * The slot is emptied the same way a new pick would empty it, but no upload follows.
     */
    fun clearShot(kind: String) {
        if (_state.value.submitting) return
        // Bumps the slot revision, so an upload still running for this slot is discarded.
        beginShotChange(kind)
        _state.update { it.copy(processingShots = it.processingShots - kind) }
        // 换图或清空后必须重新识别；否则旧命中套餐可能直接提交
        recognizeCurrentEvidence()
    }

    fun recognizeAgain() {
        // Recognition needs a filled recognition-source slot; otherwise the customer is told to
        // upload it.
        _state.value.shots.firstOrNull {
            it.kind == AI_SOURCE_KIND && it.filled
        } ?: run {
            AppEvents.toast("请先上传「带店名的核验码」截图")
            return
        }
        // Clearing the manual flag lets the new result replace a hand-picked package.
        manualSelection = false
        _state.update { it.copy(aiMatched = false, aiFailed = false) }
        recognizeCurrentEvidence()
    }

    internal fun recognizeCurrentEvidence() {
        val current = _state.value
        // Runs only in create mode with no uploads pending and no load or submission under way;
        // otherwise it returns without recognizing.
        if (current.mode != "create" || current.processingShots.isNotEmpty() ||
            current.loading || current.submitting) return
        val evidence = current.shots.firstOrNull { it.kind == AI_SOURCE_KIND && it.filled } ?: return
        recognizePackage(evidence.url)
    }

    private fun recognizePackage(imageUrl: String) {
        val current = _state.value
        // Without a loaded store there is nothing to match against.
        val store = current.store ?: return
        // Only one recognition runs at a time; the previous one is cancelled and also fails its
        // revision check.
        recognitionJob?.cancel()
        // The request's own evidence revision; any later invalidation makes its result stale.
        val revision = ++evidenceRevision
        val requestStore = storeRevision
        val requestChoice = choiceRevision
        // 结果仅在凭证与门店都未变化时生效
        fun isCurrent() = revision == evidenceRevision && requestStore == storeRevision
        _state.update { it.copy(
            recognizing = true,
            aiHint = if (manualSelection) it.aiHint else "正在识别截图中的套餐...",
        ) }
        recognitionJob = viewModelScope.launch {
            try {
                // Sends the store, the customer's phone from tokenStore and the uploaded image URL
                // to the match service.
                val matchResp = ServiceLocator.api.matchOnlinePackage(
                    DMatchPackageRequest(
                        aStoreId = store.aId,
                        bStorePhone = ServiceLocator.tokenStore.phone,
                        bStoreName = store.name,
                        verifyCodeImageUrl = imageUrl,
                    ),
                )
                val r = matchResp.data
                // Stale results are dropped before they can change the selection.
                if (!isCurrent()) return@launch

                // Reads manualSelection at response time, so a pick made during the request still
                // wins.
                val plan = resolveRecognitionStatus(r, matchResp.implemented, manualSelection)
                _state.update {
                    it.copy(
                        recognizing = false,
                        submitPackageId = plan.submitPackageId,
                        selectedId = plan.selectedId,
                        aiHint = plan.hint,
                        aiMatched = plan.identityMatched,
                        aiFailed = plan.needsManual,
                        customerAccount = plan.customerAccount,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure, a manual choice survives, but a package chosen by recognition is
                // cleared and manual picking is requested.
                if (isCurrent()) {
                    _state.update {
                        it.copy(
                            recognizing = false,
                            aiHint = e.message ?: "识别失败，请手动选择",
                            aiMatched = false, aiFailed = true,
                            customerAccount = "",
                            selectedId = if (manualSelection) it.selectedId else 0L,
                            submitPackageId = if (manualSelection) it.submitPackageId else 0L,
                        )
                    }
                }
            }
        }
    }

    /** 识别结果仍对应当前凭证与门店时才生效 */
    internal fun recognizePackageIsCurrent(evidenceVersion: Long, storeVersion: Long) =
        evidenceVersion == evidenceRevision && storeVersion == storeRevision

    /**
     * Holds the selection, hint, flags and account that one recognition response writes into the
     * state.
     */
    private class RecognitionPlan(
        val submitPackageId: Long, val selectedId: Long, val hint: String,
        val identityMatched: Boolean, val needsManual: Boolean, val customerAccount: String,
    )

    /** 识别结果 → 所选套餐与提示：手动选择优先（只回填账号）；未识别或仅按套餐名匹配时需手动选择。 */
    private fun resolveRecognitionStatus(r: PackageMatch?, implemented: Boolean, manual: Boolean): RecognitionPlan {
        /**
         * Reads the current packages and selection, so the plan matches the state at response
         * time.
         */
        val s = _state.value
        val account = r?.customerAccount.orEmpty()
        /**
         * A manual choice keeps its ids and hint and only takes the recognized account.
         */
        if (manual) return RecognitionPlan(s.submitPackageId, s.selectedId, s.aiHint, false, true, account)
        /**
         * The match must name a package in the current store's list; an id from elsewhere counts
         * as no match.
         */
        val pkg = s.packages.find { it.id == r?.onlinePackageId }
        if (!implemented || r == null || !r.matched || pkg == null) {
            return RecognitionPlan(0L, 0L, "未能从截图识别出您购买的套餐，请在下方选择您购买的一项", false, true, account)
        }
        /**
         * A match by package name only is shown as a hint, but the customer must still pick a
         * package.
         */
        if (r.matchedBy == "name") {
            return RecognitionPlan(0L, 0L, "AI 按套餐名匹配到：${pkg.name}，结果可能不准确，请在下方选择您购买的一项", false, true, account)
        }
        /**
         * A full match submits the binding id when one is given, else the package id. For example,
         * package 12 with binding 40 submits 40 while package 12 stays highlighted.
         */
        return RecognitionPlan(r.matchedBindingId ?: pkg.id, pkg.id, "AI 已识别套餐：${pkg.name}，提交后由门店核验", true, false, account)
    }

    /**
     * 编辑模式：拉待核对的单，回显核对资料与原凭证、放出可编辑表单。
     * 走 ordersApi.detail。
     */
    private fun loadOrder() {
        // Clears any earlier error so a retry shows the spinner rather than the old failure.
        _state.update { it.copy(loading = true, loadError = "") }
        viewModelScope.launch {
            try {
                val d = ServiceLocator.ordersApi.detail(editOrderId)
                val o = d.order
                // Orders in any other status are not loaded for editing. Loading ends with no
                // error and store stays null, so the next onShow tries again.
                if (o.status != "pending_verify") {
                    // 该单已非待核对
                    AppEvents.toast("")
                    _state.update { it.copy(loading = false, loadError = "") }
                    return@launch
                }
                // 仅精确时间才回显到时间输入；含糊窗口保留创建页预设的“时间待协商”
                val raw = o.makeupTime.ifBlank { o.shootTime }
                // Group 1 gives the date and group 2 the clock. With no match the date stays
                // empty; a clock of 00:00 is read as no specific time.
                val m = Regex("").find(raw)
                val specific = m != null && m.groupValues[2] != "00:00"
                // 凭证回填：按 kind 定位到对应槽
                val evMap = buildMap<String, String> {
                    // Evidence entries that are not objects or lack kind or url are skipped; a
                    // later entry with the same kind replaces an earlier one.
                    for (entry in (o.verifyEvidence as? JsonArray).orEmpty()) {
                        val obj = entry as? JsonObject ?: continue
                        val k = obj["kind"]?.toString()?.trim(*charArrayOf()) ?: continue
                        val u = obj["url"]?.toString()?.trim(*charArrayOf()) ?: continue
                        put(k, u)
                    }
                }
                // 拍摄地点 + 其选中序号（按名称+地址匹配）
                val pkgLocs = ((d.packageInfo as? JsonObject)?.get("locations") as? JsonArray)
                    .orEmpty().mapNotNull { x ->
                        val obj = x as? JsonObject ?: return@mapNotNull null
                        PackageLocationDto(
                            address = obj["address"]?.toString()?.trim(*charArrayOf()).orEmpty(),
                            name = obj["name"]?.toString()?.trim(*charArrayOf()).orEmpty(),
                            lat = obj["lat"]?.toString()?.trim(*charArrayOf())?.toDoubleOrNull(),
                            lng = obj["lng"]?.toString()?.trim(*charArrayOf())?.toDoubleOrNull(),
                        )
                    }
                // Saved shoot locations as address and name pairs, matched against the options
                // below.
                val shootPairs = (o.shootLocations as? JsonArray).orEmpty().mapNotNull { x ->
                    val obj = x as? JsonObject ?: return@mapNotNull null
                    (obj["address"]?.toString()?.trim(*charArrayOf()).orEmpty()) to
                        (obj["name"]?.toString()?.trim(*charArrayOf()).orEmpty())
                }
                // An option is selected when both its address and name equal a saved location. If
                // none match, the first option is selected.
                val selIdx = buildSet {
                    pkgLocs.forEachIndexed { i, loc ->
                        if (shootPairs.any { it.first == loc.address && it.second == loc.name }) add(i)
                    }
                    if (isEmpty() && pkgLocs.isNotEmpty()) add(0)   // 默认勾选第 1 个
                }
                // Unlike syncLocations, the limit here is simply the option count, with a minimum
                // of one.
                _state.update {
                    it.copy(
                        loading = false,
                        store = DStoreInfo(o.storeAId ?: 0L, o.storeAName, ""),
                        customerName = o.customerName,
                        customerBackupPhone = o.customerBackupPhone,
                        customerWechat = o.customerWechat,
                        shootTimeMode = if (specific) "specific" else "negotiate",
                        shootDate = m?.groupValues?.get(1).orEmpty(),
                        shootClock = if (specific) m?.groupValues?.get(2).orEmpty() else "",
                        pkgLocations = pkgLocs,
                        locationLimit = pkgLocs.size.coerceAtLeast(1),
                        selectedIndexes = selIdx,
                        shots = EVIDENCE_KINDS.map { (kind, label, hint) ->
                            val url = evMap[kind].orEmpty()
                            // A slot counts as filled only when the order stored a non-blank URL
                            // for its kind.
                            DSelfOrderShot(kind, label, hint, url, url.isNotBlank())
                        },
                        rejectReason = o.verifyRejectReason,
                    )
                }
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                _state.update { it.copy(loading = false, loadError = e.message.orEmpty()) }
            }
        }
    }

    fun onName(v: String) = _state.update { it.copy(customerName = v) }
    fun onBackupPhone(v: String) = _state.update { it.copy(customerBackupPhone = v) }
    fun onWechat(v: String) = _state.update { it.copy(customerWechat = v) }
    fun onDate(v: String) = _state.update { it.copy(shootDate = v) }
    fun onClock(v: String) = _state.update { it.copy(shootClock = v) }

    /** 切换时间模式：待协商→清空具体时间；选具体→保留已选（未选留空待补）。 */
    fun onTimeMode(mode: String) = _state.update {
        it.copy(
            shootTimeMode = mode,
            shootClock = if (mode == "negotiate") "" else it.shootClock,
        )
    }

    /** 打开/关闭整屏图片预览。 */
    fun previewShot(url: String) = _state.update { it.copy(previewUrl = url) }
    fun closePreview() = _state.update { it.copy(previewUrl = null) }

    /** 点选/取消拍摄地点（上限为 locationLimit）。 */
    fun toggleLoc(index: Int) {
        val current = _state.value
        // Indexes outside the current options are ignored, as are taps during submission.
        if (current.submitting || index !in current.pkgLocations.indices) return
        val limit = current.locationLimit.coerceAtLeast(1)
        val next = current.selectedIndexes.toMutableSet()
        if (index in next) {
            // 仅 1 个地点或单选时不准取消
            if (current.pkgLocations.size == 1 || limit == 1) {
                choiceRevision += 1
                return
            }
            next.remove(index)
        } else {
            // Single choice moves the selection to the new option instead of adding to it.
            if (limit == 1) next.clear()  // 单选：新点清旧点
            else if (next.size >= limit) { AppEvents.toast("${limit}"); return }
            next.add(index)
        }
        choiceRevision += 1
        _state.update { it.copy(selectedIndexes = next) }
    }

    /** 存入待扫码标记 */
    fun markPendingScanForLogin() {
        // The flag is stored only if DStoreHomeViewModel has an application context; apply writes
        // it in the background.
        DStoreHomeViewModel.appContextHolder?.getSharedPreferences("pritarel_d_store", Context.MODE_PRIVATE)
            ?.edit()?.putBoolean("pendingSelfOrderScan", true)?.apply()
    }

    fun submit(onDone: (Long) -> Unit) {
        val current = _state.value
        // Checks run in a fixed order and stop at the first failure, which is reported by toast.
        if (current.submitting) return
        if (current.loading || current.store == null || current.loadError.isNotBlank()) {
            AppEvents.toast("")
            return
        }
        if (current.processingShots.isNotEmpty()) {
            AppEvents.toast("")
            return
        }
        // While recognition runs, submission waits unless the customer has already picked a
        // package by hand.
        if (current.recognizing && !manualSelection) {
            AppEvents.toast("")
            return
        }
        val customerName = current.customerName.trim()
        if (customerName.isEmpty()) {
            AppEvents.toast("请填写您的姓名")
            return
        }
        val backup = current.customerBackupPhone.trim()
        // The trimmed backup phone must match the whole pattern.
        if (!Regex("").matches(backup)) {
            AppEvents.toast("请填写正确的备用手机号")
            return
        }
        val wechat = current.customerWechat.trim()
        if (wechat.length > 40) {
            AppEvents.toast("微信号不能超过 40 个字")
            return
        }
        // Every evidence slot must be filled; the first empty one is reported by its label.
        current.shots.firstOrNull { !it.filled }?.let {
            AppEvents.toast("${it.label}")
            return
        }
        // Edit mode needs no package, since the resubmit request sends none.
        if (current.mode == "create" && current.selectedId == 0L) {
            AppEvents.toast(
                if (current.aiFailed) "请从全部套餐中选择您购买的团购套餐"
                else "请先上传「带店名的核验码」截图，由系统自动识别套餐"
            )
            return
        }
        if (current.pkgLocations.isNotEmpty() && current.selectedIndexes.isEmpty()) {
            AppEvents.toast("请至少选择 1 个拍摄地点")
            return
        }
        if (current.shootTimeMode == "specific" &&
            (current.shootDate.isEmpty() || current.shootClock.isEmpty())
        ) {
            AppEvents.toast("请选择化妆日期与具体时间")
            return
        }
        // Specific mode sends date and clock; otherwise a date alone becomes "<date> 00:00", and
        // with no date the time is empty.
        val time = when {
            current.shootTimeMode == "specific" &&
                current.shootDate.isNotEmpty() && current.shootClock.isNotEmpty() ->
                "${current.shootDate} ${current.shootClock}"
            current.shootDate.isNotEmpty() -> "${current.shootDate} 00:00"
            else -> ""
        }
        // Times ending in 00:00 skip the past-time check, so a negotiate date of today is
        // accepted.
        if (time.isNotEmpty() && !time.endsWith("00:00") && Format.isPast(time)) {
            AppEvents.toast("请选择晚于当前的时间")
            return
        }
        // 拍摄地点随单提交
        val shootLocationsJson = buildJsonArray {
            // Sorting keeps the submitted locations in the order they are listed, whatever order
            // they were tapped.
            current.selectedIndexes.sorted().forEach { i ->
                val loc = current.pkgLocations.getOrNull(i) ?: return@forEach
                add(buildJsonObject {
                    put("address", loc.address)
                    loc.lat?.let { put("lat", it) }
                    loc.lng?.let { put("lng", it) }
                    put("name", loc.name)
                })
            }
        }
        // Every slot is sent with its kind and URL.
        val shotsJson = buildJsonArray {
            current.shots.forEach { s ->
                add(buildJsonObject {
                    put("kind", s.kind)
                    put("url", s.url)
                })
            }
        }
        // Stopping recognition and bumping the evidence revision keeps a late result from changing
        // the package during submission.
        recognitionJob?.cancel()
        evidenceRevision += 1
        _state.update { it.copy(submitting = true, recognizing = false) }
        viewModelScope.launch {
            try {
                // Edit resubmits the existing order without a package id; create sends the store,
                // package and customer data.
                val res = if (current.mode == "edit") {
                    ServiceLocator.ordersApi.resubmitVerify(editOrderId, ResubmitVerifyRequest(
                        customerName = customerName,
                        customerBackupPhone = backup,
                        customerWechat = wechat,
                        shootTime = time,
                        shootLocations = shootLocationsJson,
                        verifyEvidence = shotsJson,
                    ))
                } else {
                    ServiceLocator.ordersApi.dRedeem(DRedeemRequest(
                        dstoreId = ServiceLocator.tokenStore.dstoreId(),
                        aStoreId = current.store.aId,
                        packageId = current.submitPackageId,
                        customerName = customerName,
                        customerBackupPhone = backup,
                        customerWechat = wechat,
                        shootTime = time,
                        shootLocations = shootLocationsJson,
                        verifyEvidence = shotsJson,
                    ))
                }
                // A non-positive order id from the server is passed on as -1.
                onDone(if (res.orderId > 0) res.orderId else -1L)
            } catch (c: CancellationException) {
                // 保留页面状态；取消不是业务失败
                throw c
            } catch (e: Exception) {
                // Uses the server's message when present, else a save or submit failure text.
                AppEvents.toast(e.message ?: if (editOrderId > 0L) "保存失败" else "提交失败")
            } finally {
                // Runs on success, failure and cancellation alike, so the form never stays locked.
                _state.update { it.copy(submitting = false) }
            }
        }
    }

    companion object {
        /** 套餐所属渠道文案，多个渠道以 " / " 拼接 */
        fun channelTextOf(pkg: DOnlinePackage): String {
            // A linked set drops duplicate labels and keeps the first-seen order.
            val labels = LinkedHashSet<String>()
            // With no bindings, a single null entry makes the loop use the package-level channel
            // once.
            val bindings: List<OnlineChannelBinding?> = if (pkg.channels.isEmpty()) listOf(null) else pkg.channels
            for (binding in bindings) {
                val channel = binding?.channel ?: pkg.channel
                // Known channel keys map to fixed labels, and any other value is shown as is;
                // blank labels are left out below.
                val label = when (channel) {
                    "meituan" -> ""
                    "other" -> ""
                    "douyin" -> ""
                    else -> channel
                }
                if (label.isNotBlank()) labels.add(label)
            }
            return labels.joinToString(" / ")
        }

        /** 套餐价格文案；各渠道价格不一致时取最低价 */
        fun priceTextOf(pkg: DOnlinePackage): String {
            // Uses the binding prices, or the package price when there are no bindings.
            val prices = pkg.channels.map { it.price }.ifEmpty { listOf(pkg.price) }
            val varied = prices.any { it != prices.firstOrNull() }
            // For example, bindings priced 99.0 and 89.0 show 89.0 with the suffix added. When all
            // bindings agree, the package's own price is shown, not the binding price.
            val text = Format.formatMoney(if (varied) prices.min() else pkg.price)
            return if (varied) text + "" else text
        }
    }
}
