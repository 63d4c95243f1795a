/*
 * Renders the customer's order detail page as a scaffold. The body stacks a status header,
 * progress and timeline cards and a column of collapsible cards, above a bottom action bar, with
 * overlays for the photo gallery, withdraw confirmation, review prompt, shoot appointment,
 * location change and confirmation signing. All data comes from one DOrderDetailViewModel UiState
 * that every composable reads through the shared State, and user actions go back to the view model
 * through thin private handlers or push routes on the AppNavigator. Screen-local state, such as
 * the gallery's photo list, title and index or the withdraw flag, lives in remembered MutableState
 * owned by DOrderDetailScreen and is handed down to the cards that set it. Tapping a progress or
 * timeline stage expands a card through the view model and scrolls to it through a map of
 * BringIntoViewRequester anchors that the cards register by name.
 */
package com.pritarel.app.ui.customer

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Paint
import android.net.Uri
import android.util.Base64
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.core.asDoubleOrZero
import com.pritarel.app.core.asStringOrEmpty
import com.pritarel.app.core.fieldOrNull
import com.pritarel.app.data.model.DeliveryPhoto
import com.pritarel.app.data.model.OrderDeliveries
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.data.model.PackageLocationDto
import com.pritarel.app.data.model.PhotographerBrief
import com.pritarel.app.ui.components.BottomSheet
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.DatePickField
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.ImagePreview
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.components.ModalConfirm
import com.pritarel.app.ui.components.ModalInput
import com.pritarel.app.ui.components.OutlineButton
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.components.SheetFooter
import com.pritarel.app.ui.components.SignedConfirmationRow
import com.pritarel.app.ui.components.TimePickField
import com.pritarel.app.ui.nav.AppNavigator
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format
import com.pritarel.app.util.ImageLoader
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * Short name for the view model's state type, used by the many signatures here that take a State
 * of it.
 */
typealias DOrderDetailUiState = DOrderDetailViewModel.UiState

// 读取页面状态：state.value
private fun uiStateOf(state: State<DOrderDetailUiState>) = state.value

/**
 * Shared by both retry paths: the first-load failure view and the refresh error row call the same
 * load with the same order id.
 */
private fun reloadOrder(vm: DOrderDetailViewModel, orderId: Long) = vm.load(orderId)

private fun setNullableText(state: MutableState<String?>, s: String?) {
    state.value = s
}

/** 订单详情页入口：ViewModel 按页面栈条目区分，进入后自动刷新。 */
@Composable
fun DOrderDetailScreen(entryUid: Long, orderId: Long) {
    // The key includes the back stack entry id, so each detail page on the stack gets its own view
    // model instance instead of every page sharing one by class.
    val model = viewModel<DOrderDetailViewModel>(key = "d-order-detail-$entryUid")
    val state = model.state.collectAsState()
    val navigator = ServiceLocator.navigator
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Anchor registry that stageRequester fills as cards compose and that onStageTap reads. It is
    // remembered without a key, so it lasts as long as this screen's composition.
    val stageRequesters = remember { mutableMapOf<String, BringIntoViewRequester>() }
    // Overlay flags and gallery inputs use plain remember, not rememberSaveable, so an open dialog
    // or gallery is closed again if the activity is recreated.
    val withdrawOpen = remember { mutableStateOf(false) }
    val previewTitle = remember { mutableStateOf("") }
    // The gallery is open exactly when this list is non-empty. clearPhotos closes it by emptying
    // the list, so there is no separate open flag.
    val previewPhotos = remember { mutableStateOf(emptyList<DeliveryPhoto>()) }
    val previewIndex = remember { mutableStateOf(0) }
    val reviewImagePreviewOpen = remember { mutableStateOf(false) }
    val reviewPostDialogOpen = remember { mutableStateOf(false) }

    // Keyed on orderId: the effect runs once on entry and restarts, cancelling the previous run,
    // if the screen is recomposed with a different order id.
    LaunchedEffect(orderId) { autoRefreshOrder(model, orderId) }

    // The bottom bar and the body read the same collected state, so a confirmation submission
    // disables the bar's button and the in-card buttons together.
    PageScaffold("订单详情", onBack = { navigator.pop() }, bottomBar = { OrderActionBar(state, model, navigator, orderId) }) {
        // The stage callback closes over the model, scope and anchor map, so progress, timeline
        // and card taps all go through one tap handler.
        DOrderDetailContent(
            model, orderId, state,
            { label -> onStageTap(model, navigator, orderId, scope, state, stageRequesters, label) },
            stageRequesters, navigator, context, withdrawOpen,
            previewTitle, previewPhotos, previewIndex, reviewImagePreviewOpen, reviewPostDialogOpen,
        )
    }

    // The overlays below are composed after the scaffold, and each is driven either by a local
    // flag or by a view model field. None of them checks the others, so a review prompt and the
    // signing sheet can be up at the same time.
    val ui = uiStateOf(state)
    if (readPhotos(previewPhotos).isNotEmpty()) {
        // The index is used only as the pager's initial page. Later page changes inside the
        // gallery are not written back to previewIndex, so reopening a group starts from whatever
        // the opener set.
        DeliveryGallery(
            readText(previewTitle), readPhotos(previewPhotos), readIndex(previewIndex), ui.savingDelivery, ui.savingText,
            onClose = { clearPhotos(previewPhotos) },
            onSave = { photo -> onDownloadPhoto(state, model, context, photo) },
        )
    }
    // Only the verify card sets this flag. Confirming closes the dialog first and then starts the
    // withdraw.
    if (readFlag(withdrawOpen)) {
        ModalConfirm(
            "撤回订单", "撤回后订单作废；如需重新购买请再次扫码下单", "撤回",
            onConfirm = { onWithdrawConfirm(model, orderId, withdrawOpen, navigator) },
            onDismiss = { onDismissFlag(withdrawOpen) },
        )
    }
    // Shown whenever the view model sets a prompt type. Both buttons call dismissReviewPrompt, and
    // only 去评价 also opens the review page.
    ui.reviewPromptType?.let {
        ModalConfirm(
            "评价本次服务", "欢迎评价${ui.reviewPromptName}", "去评价",
            onConfirm = { onReviewNow(model, navigator, orderId) },
            onDismiss = { onDismissReview(model) },
        )
    }
    // Every appointment field is passed in as a value and every change goes back through the view
    // model, so the sheet keeps no state of its own between recompositions.
    if (ui.showShootAppt) {
        ShootApptSheet(
            ui.shootApptIsChange, ui.shootApptMode, ui.shootApptDate, ui.shootApptClock, ui.shootApptStartDate,
            ui.shootApptEndDate, ui.shootApptMinClock, ui.shootApptMaxClock, ui.shootApptRangeText, ui.submittingShootAppt,
            onMode = { onShootApptMode(model, it) },
            onDate = { onShootApptDate(model, it) },
            onClock = { onShootApptClock(model, it) },
            onClose = { onCloseShootAppt(model) },
            onSubmit = { onSubmitShootAppt(model, orderId) },
        )
    }
    // The selected index, the reason and the submitting flag all live in the view model. The sheet
    // renders them and reports changes through the callbacks.
    if (ui.showLocApply) {
        LocationApplySheet(
            ui.pkgLocations, ui.locApplyIndex, ui.locApplyReason, ui.submittingLocApply,
            onSelect = { onPickLocApply(model, it) },
            onReasonChange = { onLocApplyReason(model, it) },
            onDismiss = { onCloseLocApply(model) },
            onMapPick = { model.pickLocApplyOnMap(orderId) },
            onSubmit = { onSubmitLocApply(model, orderId) },
        )
    }
    // The signing sheet is present whenever confirmStep is non-blank. The step selects both the
    // notice text and the fallback title.
    if (ui.confirmStep.isNotBlank()) ConfirmSignSheet(model, orderId, state)
}

/** 签署确认书：条款、签署人姓名与手写签名；条款未加载时显示重新加载。 */
@Composable
private fun ConfirmSignSheet(model: DOrderDetailViewModel, orderId: Long, uiState: State<DOrderDetailUiState>) {
    val ui = uiStateOf(uiState)
    val step = ui.confirmStep
    // The notice for this step may not be loaded yet. A null notice switches the whole sheet to
    // the reload view and drops the signing footer.
    val notice = ui.notices[step]
    // Keyed by step, so the name, strokes and pad size reset when a different confirmation is
    // opened and persist across recompositions of the same one.
    val signer = remember(step) { mutableStateOf("") }
    val strokes = remember(step) { mutableStateListOf<List<Offset>>() }
    val padSize = remember(step) { mutableStateOf(IntSize.Zero) }
    BottomSheet(
        title = notice?.title ?: confirmTitleOf(step),
        onClose = { onCloseConfirm(model) },
        footer = if (notice == null) ComposableSingletonsDOrderDetailScreen.blankContent else {
            {
                // Submission reads the name and strokes at the moment of the tap. An empty stroke
                // list is sent as an empty string rather than as a blank image, and the button is
                // disabled only while a submission is running.
                SheetFooter(
                    "取消", if (ui.submittingConfirm) "提交中..." else "确认签署",
                    onLeft = { onCancelConfirm(model) },
                    onRight = { onSubmitConfirm(model, orderId, step, readText(signer),
                        if (strokes.isEmpty()) "" else signatureDataUri(strokes, padSize.value)) },
                    rightEnabled = !ui.submittingConfirm,
                )
            }
        },
    ) {
        if (notice == null) {
            NoticeSection(model, uiState)
            // Returns from the sheet's content lambda only, skipping the clauses, the name field
            // and the pad, which all need a notice.
            return@BottomSheet
        }
        // Clause paragraphs are rendered one Text each, in the notice's order.
        notice.paragraphs.forEach { Text(it, color = Pal.ink65, fontSize = rpxText(26), lineHeight = rpxText(40f)) }
        FieldRow("签署人", readText(signer), "请输入您的姓名", KeyboardType.Text) { setInputText(signer, it) }
        SignaturePad(strokes, padSize)
        // The error row stays until the user taps 知道了, which clears it through
        // dismissConfirmError.
        if (ui.confirmError.isNotBlank()) {
            Row(Modifier.fillMaxWidth().padding(top = rpx(14)), verticalAlignment = Alignment.CenterVertically) {
                Text(ui.confirmError, Modifier.weight(1f), color = Pal.frozenRed, fontSize = rpxText(24))
                ActionLink("知道了") { onConfirmErrorOk(model) }
            }
        }
    }
}

/** 手写签名板：笔画记入 strokes，板的大小记入 padSize；提交时才生成签名图。 */
@Composable
private fun SignaturePad(strokes: SnapshotStateList<List<Offset>>, padSize: MutableState<IntSize>) {
    // The stroke being drawn lives here rather than in strokes, so a finger in motion redraws the
    // pad without appending to the shared list on every move.
    var current by remember { mutableStateOf(emptyList<Offset>()) }
    // The pad records its pixel size on every layout change, and signatureDataUri later uses that
    // size for the bitmap. drawBehind reads both strokes and current, so a change to either one
    // redraws the pad.
    Box(
        Modifier
            .padding(top = rpx(16))
            .fillMaxWidth()
            .height(rpx(260))
            .background(Pal.ink06, RoundedCornerShape(rpx(12)))
            .onSizeChanged { padSize.value = it }
            .pointerInput(Unit) {
                // Drag detection starts only after touch slop, so a plain tap adds no stroke. Each
                // move appends the new position to the current stroke, and lifting the finger
                // commits it to strokes as one entry. Positions are pixels in the pad's own
                // coordinates, which match padSize, so the exported bitmap lines up with what was
                // drawn.
                detectDragGestures(
                    onDragStart = { current = listOf(it) },
                    onDrag = { change, _ -> current = current + change.position },
                    onDragEnd = {
                        strokes.add(current)
                        current = emptyList()
                    },
                )
            }
            .drawBehind {
                (strokes + listOf(current)).forEach { s ->
                    s.zipWithNext { a, b -> drawLine(Pal.ink, a, b, strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round) }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The hint disappears as soon as a drag starts, because current becomes non-empty.
        if (strokes.isEmpty() && current.isEmpty()) Text("请在此处手写签名", color = Pal.ink30, fontSize = rpxText(26))
    }
    // Clears only the committed strokes; the pad size and the signer name are kept.
    ActionLink("重写") { strokes.clear() }
}

/**
 * Turns the strokes into a PNG data URI for submission. The bitmap takes the pad's measured pixel
 * size, and each stroke is drawn as straight segments between consecutive points. A one-point
 * stroke draws nothing, because zipWithNext yields no pairs. Example: a 1000x520 pad gives a
 * 1000x520 white PNG with black 6 px lines.
 */
private fun signatureDataUri(strokes: List<List<Offset>>, size: IntSize): String {
    // The size is clamped to at least 1 because Bitmap.createBitmap rejects zero sizes, which
    // padSize still holds if the pad was never laid out. Lines that fall outside a 1x1 bitmap are
    // simply clipped.
    val bmp = Bitmap.createBitmap(size.width.coerceAtLeast(1), size.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bmp)
    // The bitmap is filled white first. An ARGB_8888 bitmap starts fully transparent, so the lines
    // would otherwise sit on transparency.
    canvas.drawColor(android.graphics.Color.WHITE)
    val paint = Paint().apply {
        color = android.graphics.Color.BLACK
        strokeWidth = 6f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        isAntiAlias = true
    }
    strokes.forEach { s -> s.zipWithNext { a, b -> canvas.drawLine(a.x, a.y, b.x, b.y, paint) } }
    val out = ByteArrayOutputStream()
    // PNG is lossless and ignores the quality argument.
    bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
    // NO_WRAP keeps the base64 text on one line with no newlines, which a data URI needs.
    return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}

// 申请更换地点弹层的内容：套餐地点列表之外，也可以去地图上选点
@Composable
private fun ColumnScope.locationApplySheetItems(
    items: List<PackageLocationDto>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    reason: String,
    onReasonChange: (String) -> Unit,
    onMapPick: () -> Unit,
) {
    // Appends the map-pick link after the shared list body. LocationApplySheet calls this wrapper
    // instead of the body directly.
    locationApplySheetContent(items, selectedIndex, onSelect, reason, onReasonChange)
    Box(Modifier.padding(horizontal = 28.rpx, vertical = 8.rpx)) { ActionLink("在地图上选择其他地点", onMapPick) }
}

// 交付图库的翻页与保存
private fun CoroutineScope.goToPreviousPage(pager: PagerState, photos: List<DeliveryPhoto>) {
    // Paging runs in a launched coroutine, so the button's click lambda, which cannot suspend,
    // returns at once.
    launch { showPreviousPhoto(pager, photos) }
}

private fun CoroutineScope.goToNextPage(pager: PagerState, photos: List<DeliveryPhoto>) {
    launch { showNextPhoto(pager, photos) }
}

/**
 * getOrNull tolerates a currentPage outside the list, in which case nothing is saved.
 */
private fun PagerState.saveCurrentPhoto(photos: List<DeliveryPhoto>, onSave: (DeliveryPhoto) -> Unit) {
    photos.getOrNull(currentPage)?.let(onSave)
}

// ---------- 状态卡片 ----------

@Composable
private fun ColumnScope.DOrderDetailContent(
    vm: DOrderDetailViewModel,
    orderId: Long,
    state: State<DOrderDetailUiState>,
    onStageClick: (String) -> Unit,

    stageRequesters: MutableMap<String, BringIntoViewRequester>,

    nav: AppNavigator,
    ctx: Context,
    withdrawOpen: MutableState<Boolean>,
    previewTitle: MutableState<String>,
    previewPhotos: MutableState<List<DeliveryPhoto>>,
    previewIndex: MutableState<Int>,
    reviewImagePreviewOpen: MutableState<Boolean>,
    reviewPostDialogOpen: MutableState<Boolean>,
) {
    val o = uiStateOf(state).order

    // 加载中（首挂）
    if (uiStateOf(state).loading && o == null) {
        // The loading hint covers only the first load. Once an order exists, a reload keeps the
        // old content on screen and reports its progress through DRefreshStatus instead.
        EmptyHint("加载中...")
        return
    }

    // Reached when loading has finished without an order. A blank loadError falls back to a
    // generic failure text.
    if (o == null) {
        EmptyHint(uiStateOf(state).loadError.ifBlank { "订单加载失败" })
        PrimaryButton(
            "重新加载订单",
            Modifier.padding(rpx(24)),
            onClick = { reloadOrder(vm, orderId) },
        )
        return
    }

    // 黑底标题区
    Column(
        verticalArrangement = Arrangement.spacedBy(rpx(14)),
        modifier = Modifier
            .fillMaxWidth()
            .background(Pal.ink)
            .padding(horizontal = rpx(28), vertical = rpx(32)),
    ) {
        Text(
            dCustomerOrderStatusText(o),
            color = Pal.paper,
            fontSize = rpxText(34),
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            dOrderDynamicText(o),
            color = Pal.paper85,
            fontSize = rpxText(26),
            lineHeight = rpxText(40f),
        )
        Text("订单号：${o.orderNo}", color = Pal.paper65, fontSize = rpxText(22))
    }

    // 刷新状态
    DRefreshStatus(
        refreshing = uiStateOf(state).refreshing,
        error = uiStateOf(state).loadError,
        hasContent = true,
        onRetry = { reloadOrder(vm, orderId) },
    )

    // 进度卡
    if (uiStateOf(state).progress.isNotEmpty()) {
        // The progress and timeline cards are left out entirely when their lists are empty, so
        // stage taps can only come from cards that are present.
        CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(20))) {
            ProgressSection(onStageClick, state)
        }
    }

    // 时间轴
    if (uiStateOf(state).timeline.isNotEmpty()) {
        CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(20))) {
            TimelineSection(state, onStageClick, vm)
        }
    }

    // Anchor names registered here must match the targets that onStageTap scrolls to: 下单, 拍摄信息,
    // 摄影师, 妆造, 精修 and 评价. The requester sits outside the padding, so the area brought into view
    // includes the card's margin.
    CardBox(
        Modifier
            .bringIntoViewRequester(stageRequester(stageRequesters, "下单"))
            .padding(horizontal = rpx(24), vertical = rpx(20)),
    ) {
        OrderCardContent(o, state, vm)
    }

    CardBox(
        Modifier
            .bringIntoViewRequester(stageRequester(stageRequesters, "拍摄信息"))
            .padding(horizontal = rpx(24), vertical = rpx(8)),
    ) {
        ShootCardContent(vm, o, state, nav)
    }

    if (uiStateOf(state).services.isNotEmpty()) {
        CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(8))) {
            ServicesCardContent(vm, state, ctx)
        }
    }

    CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(8))) {
        SupplyCardContent(vm, orderId, state)
    }

    uiStateOf(state).photographer?.let { p ->
        CardBox(
            Modifier
                .bringIntoViewRequester(stageRequester(stageRequesters, "摄影师"))
                .padding(horizontal = rpx(24), vertical = rpx(8)),
        ) {
            // The photographer card, and with it the 摄影师 anchor, exist only once a photographer is
            // set. Until then, onStageTap scrolls to the 拍摄信息 anchor instead.
            PhotographerCardContent(vm, state, p, ctx)
        }
    }

    // The verify card appears only while the order waits for store verification. verifyStatus
    // chooses between the pending and the rejected wording.
    if (o.status == "pending_verify") {
        val rejected = o.verifyStatus == "rejected"
        CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(8))) {
            DOrderVerifyCardContent(rejected, o, nav, orderId, state, withdrawOpen)
        }
    }

    // Every status in ACTION_STATUSES has a hint in NextStepSection, so this card always has at
    // least its hint text.
    if (o.status in ACTION_STATUSES) {
        CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(12))) {
            NextStepSection(o, vm, nav, orderId, state)
        }
    }

    // 妆造
    val makeupArtistName = o.makeupArtistName
    // Needs both an assigned artist id above zero and a non-blank name. An order with an id but no
    // name shows no artist card, yet can still show the completion card below.
    val hasMakeup = (o.makeupArtistId ?: 0L) > 0L && !makeupArtistName.isNullOrBlank()
    if (hasMakeup) {
        CardBox(
            Modifier
                .bringIntoViewRequester(stageRequester(stageRequesters, "妆造"))
                .padding(horizontal = rpx(24), vertical = rpx(8)),
        ) {
            makeupCard(vm, makeupArtistName, o, state, this)
        }
    }

    // Any confirmation entry with step confirm_makeup counts as signed. OrderActionBar and
    // onStageTap use the same test.
    val confirmedMakeup = uiStateOf(state).confirmations.any { it.step == "confirm_makeup" }
    // Unlike the artist card, this ignores the name and only needs an assigned artist whose makeup
    // has started.
    if ((o.makeupArtistId ?: 0L) > 0L && o.makeupStartedAt.isNotEmpty()) {
        CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(8))) {
            completionCard(confirmedMakeup, vm, state, this)
        }
    }

    // 精修
    val dv = uiStateOf(state).deliveries ?: OrderDeliveries()
    // 精修网盘链接为空时退回选片链接
    val cloudUrl = o.retouchCloudUrl.ifBlank { o.selectCloudUrl }
    // Example: status pending_shoot with no deliveries and no link hides the card, while the same
    // status with a select link shows it. Either the stage or some existing data is enough.
    val isRetouchStage = o.status in DELIVERY_STAGES
    val hasRetouchAreaData = !dv.isEmpty() || cloudUrl.isNotBlank()
    if (isRetouchStage || hasRetouchAreaData) {
        CardBox(
            Modifier
                .bringIntoViewRequester(stageRequester(stageRequesters, "精修"))
                .padding(horizontal = rpx(24), vertical = rpx(12)),
        ) {
            DeliveryCardContent(
                vm,
                dv,
                cloudUrl,
                ctx,
                o,
                state,
                previewTitle,
                previewPhotos,
                previewIndex,
                nav,
            )
        }
    }

    // The confirmations card depends only on signed entries existing, not on the order status.
    if (uiStateOf(state).confirmations.isNotEmpty()) {
        CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(8))) {
            ServiceConfirmationCardContent(vm, state)
        }
    }

    // The reviews card needs both a completed order and at least one visible review, and the 评价
    // anchor exists only then.
    if (o.status == "completed" && uiStateOf(state).visibleReviews.isNotEmpty()) {
        CardBox(
            Modifier
                .bringIntoViewRequester(stageRequester(stageRequesters, "评价"))
                .padding(horizontal = rpx(24), vertical = rpx(8)),
        ) {
            reviewsCardContent(vm, state, reviewImagePreviewOpen, reviewPostDialogOpen)
        }
    }

    Spacer(Modifier.height(rpx(40)))
}

// ---------- 常量 ----------

private val ACTION_STATUSES: Set<String> = setOf(
    "pending_payment",
    "pending_dispatch",
    "pending_shoot",
    "arrived",
    "shooting",
    "pending_select",
    "pending_retouch",
    "pending_review",
)

// 精修卡状态白名单
private val DELIVERY_STAGES: Set<String> = setOf(
    "pending_select",
    "pending_retouch",
    "pending_review",
    "completed",
)

// Action bar at the foot of the order detail screen: works out which confirmation step
// applies, labels the button and either opens that confirmation or goes to the review page.
@Composable
private fun OrderActionBar(
    state: State<DOrderDetailViewModel.UiState>,
    model: DOrderDetailViewModel,
    navigator: AppNavigator,
    orderId: Long,
) {
    // Step priority: an unconfirmed, started makeup wins over the status-based step. An order in
    // shooting whose makeup is still unsigned therefore offers 确认化妆完成 first, and 确认拍摄完成 only after
    // that confirmation is recorded.
    val order = uiStateOf(state).order
    val step = if (order != null) {
        // Makeup has started but the customer has not yet confirmed it
        if ((order.makeupArtistId ?: 0L) > 0L &&
            !order.makeupStartedAt.isBlank() &&
            uiStateOf(state).confirmations.none { it.step == "confirm_makeup" }
        ) {
            "confirm_makeup"
        } else {
            // pending_select and pending_review map to no signing step here. pending_review is
            // still handled below by the review button.
            when (order.status) {
                "shooting" -> "confirm_complete"
                "pending_retouch" -> "confirm_retouch"
                else -> ""
            }
        }
    } else {
        ""
    }

    // The bar is composed only when there is a step to sign or the order awaits review; otherwise
    // the scaffold's bottom slot stays empty.
    if (!step.isBlank() || order?.status == "pending_review") {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Pal.paper)
                .padding(horizontal = rpx(24), vertical = rpx(16)),
        ) {
            // While a submission is running, the label shows progress whatever the step. The else
            // label is reached only when the step is blank and the status is pending_review.
            val label = if (uiStateOf(state).submittingConfirm) {
                "提交中..."
            } else {
                when (step) {
                    "confirm_makeup" -> "确认化妆完成"
                    "confirm_retouch" -> "查看并确认精修效果"
                    "confirm_complete" -> "确认拍摄完成"
                    else -> "评价本次服务"
                }
            }
            // Disabled during both submission and refresh, so a stale order cannot open a
            // confirmation for a step that has just changed.
            PrimaryButton(
                label,
                Modifier.heightIn(min = 48.dp),
                !uiStateOf(state).submittingConfirm && !uiStateOf(state).refreshing,
                {
                    // A non-blank step opens the signing sheet. A blank step can only mean
                    // pending_review here, and it goes to the review page.
                    if (!step.isBlank()) {
                        model.openConfirm(step)
                    } else {
                        navigator.push(Route.DReview(orderId))
                    }
                },
            )
        }
    }
}

// 订单卡片内容：妆造店、摄影店、套餐与金额信息
@Composable
private fun ColumnScope.OrderCardContent(
    item: OrderItem,
    state: State<DOrderDetailViewModel.UiState>,
    model: DOrderDetailViewModel,
) {
    // Store A details come from the state, not from the order item. Without storeA, both of its
    // rows are skipped.
    val uiState = state.value
    InnerTitle("基本信息")
    val storeA = uiState.storeA
    if (storeA != null) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 14.rpx()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("妆造店", modifier = Modifier.width(160.rpx()), fontSize = 26.rpxText(), color = Pal.ink45)
            // Entering the store is launched in the view model's scope, which outlives this
            // composition, so leaving the page does not cancel it.
            Text(
                text = "${storeA.name.ifBlank { "查看店铺" }} ›",
                modifier = Modifier.weight(1f).padding(end = 12.rpx()).clickable { model.viewModelScope.launch { model.enterStoreA(storeA) } },
                fontSize = 26.rpxText(), color = Pal.ink, textDecoration = TextDecoration.Underline,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // 位置名为空时退回到地址
        val address = listOf(storeA.locationName, storeA.address)
            .firstOrNull { it.isNotBlank() }
        // The location row needs some text; when both the name and the address are blank, it is
        // left out.
        if (address != null) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 14.rpx()),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "妆造店位置", modifier = Modifier.width(160.rpx()), fontSize = 26.rpxText(),
                    lineHeight = 39f.rpxText(), color = Pal.ink45,
                )
                // canNavigateStoreA gates both the underlined address and the 导航 link, and both
                // call the same navigateToStoreA.
                val canNav = uiState.canNavigateStoreA
                Text(
                    text = address,
                    modifier = Modifier
                        .weight(1f)
                        .then(if (canNav) Modifier.clickable { model.navigateToStoreA() } else Modifier),
                    fontSize = 26.rpxText(), lineHeight = 39f.rpxText(),
                    color = if (canNav) Pal.teal else Pal.ink,
                    textDecoration = if (canNav) TextDecoration.Underline else null,
                )
                if (canNav) {
                    Spacer(Modifier.width(8.rpx()))
                    ActionLink("导航") { model.navigateToStoreA() }
                }
            }
        }
    }
    // 有摄影店信息时可点击进入店铺主页
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 14.rpx()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("摄影店", modifier = Modifier.width(160.rpx()), fontSize = 26.rpxText(), color = Pal.ink45)
        val photoStore = uiState.storeB
        // The name prefers the loaded store B record and falls back to the order's stored name.
        // The row is clickable only when the record exists, because its id opens the store home.
        val photoStoreName = photoStore?.name?.takeIf { it.isNotBlank() } ?: item.storeBName
        Text(
            text = "$photoStoreName ›",
            modifier = Modifier
                .weight(1f)
                .then(
                    if (photoStore != null) Modifier.clickable { model.openStoreBHome(photoStore.id) }
                    else Modifier
                ),
            fontSize = 26.rpxText(), color = Pal.ink,
            textDecoration = TextDecoration.Underline,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
    DetailRow("套餐", item.packageName)
    // 套餐内容优先用订单快照 packageItemName，空时才用 packageInfo?.includes
    DetailRow("套餐内容", item.packageItemName.takeIf { it.isNotBlank() } ?: uiState.packageInfo?.includes.orEmpty())
    // The duration row is left out when the package info is missing or its duration is blank,
    // unlike DetailRow's usual dash for blank values.
    val duration = uiState.packageInfo?.duration?.takeIf { it.isNotBlank() }
    if (duration != null) DetailRow("时长", duration)
    if (item.remark.isNotBlank()) DetailRow("备注", item.remark)
    if (item.status == "completed") {
        Text("订单已完成，感谢您的信任", modifier = Modifier.padding(top = 10.rpx()), fontSize = 22.rpxText(), color = Pal.ink45)
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 14.rpx()),
    ) {
        Text("金额", modifier = Modifier.width(160.rpx()), fontSize = 26.rpxText(), color = Pal.ink45)
        Text(Format.formatMoney(item.amount), fontSize = 30.rpxText(), fontWeight = FontWeight.SemiBold, color = Pal.amber, modifier = Modifier.weight(1f))
    }
}

// Callback that reloads the order with the given id.
@Composable
private fun rememberReload(model: DOrderDetailViewModel): (Long) -> Unit =
    remember(model) { { id: Long -> model.load(id) } }

@Composable
private fun ColumnScope.ProgressSection(
    onStageClick: (String) -> Unit,
    state: State<DOrderDetailViewModel.UiState>,
) {
    val ui by state
    ProgressSteps(ui.progress, onStageClick)
}

@Composable
private fun ColumnScope.TimelineSection(
    state: State<DOrderDetailViewModel.UiState>,
    onStageClick: (String) -> Unit,
    model: DOrderDetailViewModel,
) {
    val ui by state
    InnerTitle("订单动态")
    // Only the first three entries are shown until the timeline is expanded.
    val visible = if (ui.timelineExpanded) ui.timeline else ui.timeline.take(3)
    // The first visible entry gets the latest-node styling, and the last visible one drops its
    // connecting line. Collapsing to three entries therefore ends the line at the third row.
    visible.forEachIndexed { idx, node ->
        TimelineRow(
            node,
            idx == 0,
            idx == visible.lastIndex,
            {
                // Nodes without a stage are still clickable, but the tap does nothing.
                if (!node.stage.isBlank()) onStageClick(node.stage)
            },
        )
    }
    // The toggle appears only with more than three entries. Its collapsed label shows the full
    // count, e.g. 全部 8 条 for eight nodes.
    if (ui.timeline.size > 3) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                if (ui.timelineExpanded) "收起" else "全部 ${ui.timeline.size} 条",
                color = Pal.ink,
                fontSize = rpxText(24),
                modifier = Modifier
                    .clickable { model.toggleTimelineExpand() }
                    .padding(horizontal = rpx(16), vertical = rpx(8)),
            )
        }
    }
}

@Composable
private fun ColumnScope.ShootCardContent(model: DOrderDetailViewModel, item: OrderItem, state: State<DOrderDetailViewModel.UiState>, navigator: AppNavigator) {
    // The shoot card defaults to collapsed: a missing openMap entry counts as closed.
    CollapsibleHeader("拍摄信息", uiStateOf(state).openMap["shoot"] ?: false) { toggleShootCard(model) }

    if (uiStateOf(state).openMap["shoot"] ?: false) {
        if (item.makeupTime.isNotBlank()) DetailRow("化妆时间", item.makeupTime)
        // Makeup-only orders have no shoot time row and no appointment entry.
        if (item.serviceType != "makeup") {
            // 拍摄时间 + 改期/预约入口
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = rpx(14)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("拍摄时间", color = Pal.ink45, fontSize = rpxText(26), modifier = Modifier.width(rpx(160)), lineHeight = rpxText(39f))
                Text(
                    Format.shootTimeText(item.shootTime), color = Pal.ink, fontSize = rpxText(26), lineHeight = rpxText(39f), modifier = Modifier.weight(1f)
                )
                // The appointment link shows only when the view model allows it. shootApptIsChange
                // switches its label between modify and book, and the same flag titles the sheet.
                if (uiStateOf(state).canAppointShoot) {
                    Spacer(Modifier.width(rpx(12)))
                    ActionLink(if (uiStateOf(state).shootApptIsChange) "修改" else "预约") { openShootAppt(model) }
                }
            }
        }
        // 拍摄地点（可多个，可点击导航）
        Text("拍摄地点", color = Pal.ink45, fontSize = rpxText(26), modifier = Modifier.padding(top = rpx(14)))
        // Each location's text is underlined and linked only when both coordinates are present.
        // The 导航 link is always shown and reports missing coordinates with a toast.
        for (loc in uiStateOf(state).shootLocations) {
            val lat = loc.lat
            val lng = loc.lng
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = rpx(12)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    loc.text.ifBlank { "-" }, color = if (lat != null && lng != null) Pal.teal else Pal.ink, fontSize = rpxText(26),
                    modifier = Modifier.weight(1f)
                        .then(
                            if (lat != null && lng != null) Modifier.clickable {
                                pushLocationPreview(navigator, loc, lat, lng)
                            } else Modifier
                        ),
                    textDecoration = if (lat != null && lng != null) TextDecoration.Underline else null
                )
                Spacer(Modifier.width(rpx(12)))
                ActionLink("导航") { navigateToLocation(loc, navigator) }
            }
        }

        // Status strings other than pending, approved and rejected show no tip.
        when (uiStateOf(state).locationChangeStatus) {
            "pending" -> LocTip("更换地点申请审核中，请等待摄影店处理", Pal.amber)
            "approved" -> LocTip("更换地点申请已通过", Color(0xFF16A34A))
            "rejected" -> LocTip("更换地点申请已被拒绝", Color(0xFFEF4444))
            else -> {}
        }
        // A new change request cannot be opened while an earlier one is pending review.
        if (uiStateOf(state).canApplyLocation && uiStateOf(state).locationChangeStatus != "pending") {
            OutlineButton("申请更换地点", onClick = { openLocApply(model) }, modifier = Modifier.padding(top = rpx(16)))
        }

        // 选片地点（可导航）+ 注意事项
        if (uiStateOf(state).canNavigateSelect) {
            // With navigation allowed, both the text and the 导航 link go through navToJsonLocation
            // on the order's selectLocation JSON, which checks the coordinates again.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = rpx(14)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("选片地点", color = Pal.ink45, fontSize = rpxText(26), modifier = Modifier.width(rpx(160)), lineHeight = rpxText(39f))
                Text(
                    text = uiStateOf(state).selectLocationText.ifBlank { "-" }, color = Pal.teal, fontSize = rpxText(26),
                    modifier = Modifier.weight(1f).clickable { openSelectLocation(item) },
                    textDecoration = TextDecoration.Underline, lineHeight = rpxText(39f)
                )
                ActionLink("导航") { openSelectLocationFromAction(item) }
            }
        } else {
            // Without navigation the location is plain text, shown as a dash when blank.
            DetailRow("选片地点", uiStateOf(state).selectLocationText)
        }
        // 注意事项 comes from the package info and is skipped when blank.
        uiStateOf(state).packageInfo?.notice?.takeIf { it.isNotBlank() }?.let { DetailRow("注意事项", it) }
    }
}

private fun toggleShootCard(model: DOrderDetailViewModel) { model.toggleCard("shoot") }

private fun openShootAppt(model: DOrderDetailViewModel) { model.openShootAppt() }

// Falls back to the address, then to a generic label, when the location has no name.
private fun pushLocationPreview(
    navigator: AppNavigator,
    row: DOrderDetailViewModel.LocRow,
    lat: Double,
    lng: Double
) {
    navigator.push(Route.LocationPreview(
        row.name.ifBlank { row.address.ifBlank { "拍摄地点" } },
        lat,
        lng
    ))
}

/**
 * Same coordinate rule as the underlined text in ShootCardContent. Because this is reached from
 * the always-visible 导航 link, missing coordinates are reported with a toast rather than hidden.
 */
private fun navigateToLocation(row: DOrderDetailViewModel.LocRow, navigator: AppNavigator) {
    val lat = row.lat
    val lng = row.lng
    if (lat != null && lng != null) {
        pushLocationPreview(navigator, row, lat, lng)
    } else {
        AppNote("该地点无坐标，无法导航")
    }
}

private fun openLocApply(model: DOrderDetailViewModel) { model.openLocApply() }

/**
 * Both select-location entries share the same target and the fallback name 选片地点.
 */
private fun openSelectLocation(item: OrderItem) { navToJsonLocation(item.selectLocation,"选片地点") }

private fun openSelectLocationFromAction(item: OrderItem) { navToJsonLocation(item.selectLocation, "选片地点") }

// Expanded unless the user has collapsed it.
@Composable
private fun ColumnScope.ServicesCardContent(
    model: DOrderDetailViewModel,
    state: State<DOrderDetailViewModel.UiState>,
    context: Context
) {
    CollapsibleHeader(
        "订单客服",
        state.value.openMap["services"] ?: true,
        remember(model) { { model.toggleCard("services") } }
    )
    // Each service contact is listed under its role: role A is the makeup store, and any other
    // value is shown as the photo store.
    if (state.value.openMap["services"] ?: true) {
        state.value.services.forEach { dto ->
            val role = if (dto.role == "A") "妆造店" else "摄影店"
            Text(
                "$role · ${dto.name}",
                modifier = Modifier.padding(top = rpx(14)),
                color = Pal.ink,
                fontSize = rpxText(26),
                fontWeight = FontWeight.SemiBold
            )
            // With a blank WeChat id, the value reads 未设置 and the action text is empty. ContactRow
            // needs both to be non-blank to show a link, so the empty action text is what hides
            // 复制.
            ContactRow(
                "客服微信",
                dto.wechat.ifBlank { "未设置" },
                if (dto.wechat.isBlank()) "" else "复制",
            ) { copyText(context, dto.wechat, "${role}客服微信已复制") }
            // The phone row is left out entirely when there is no phone, unlike the WeChat row.
            if (!dto.phone.isBlank()) {
                ContactRow("联系电话", dto.phone, "拨打") { dial(context, dto.phone) }
            }
        }
    }
}

// Collapsed unless the user has expanded it.
@Composable
private fun ColumnScope.SupplyCardContent(
    model: DOrderDetailViewModel,
    orderId: Long,
    state: State<DOrderDetailViewModel.UiState>
) {
    // The lambdas are remembered per model, so CollapsibleHeader and the fields get the same
    // instances across recompositions.
    CollapsibleHeader(
        "信息补充",
        state.value.openMap["supply"] ?: false,
        remember(model) { { model.toggleCard("supply") } }
    )
    if (state.value.openMap["supply"] ?: false) {
        Text(
            "补充您的微信号和备用手机号，方便摄影店与您联系",
            modifier = Modifier.padding(bottom = rpx(8)),
            color = Pal.ink45,
            fontSize = rpxText(24)
        )
        // Field values are held in the view model, and each keystroke goes through its setter.
        // Nothing is sent until 保存 calls saveContact with this order's id.
        FieldRow(
            label = "微信号",
            value = state.value.contactWechat,
            placeholder = "请输入微信号",
            keyboardType = KeyboardType.Text,
            onValueChange = remember(model) { { model.setContactWechat(it) } }
        )
        FieldRow(
            label = "备用手机号",
            value = state.value.contactBackupPhone,
            placeholder = "请输入备用手机号",
            keyboardType = KeyboardType.Number,
            onValueChange = remember(model) { { model.setContactBackupPhone(it) } }
        )
        // Disabled while saving, so a second tap cannot start another save of the same input.
        PrimaryButton(
            text = if (state.value.savingContact) "保存中..." else "保存",
            modifier = Modifier.padding(top = rpx(20)),
            enabled = !state.value.savingContact,
            onClick = remember(model, orderId) { { model.saveContact(orderId) } }
        )
    }
}

/** Collapsible photographer card: avatar, name, rating and order tags, intro and a dial action. */
@Composable
fun ColumnScope.PhotographerCardContent(
    model: DOrderDetailViewModel,
    state: State<DOrderDetailViewModel.UiState>,
    brief: PhotographerBrief,
    context: Context,
) {
    // Collapsed by default, like the shoot card.
    CollapsibleHeader("摄影师", state.value.openMap["photographer"] ?: false) { model.toggleCard("photographer") }
    if (state.value.openMap["photographer"] ?: false) {
            Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically) {
                RemoteImage(brief.avatar, 112.rpx(), shape = RoundedCornerShape(999.rpx()))
                Spacer(Modifier.width(20.rpx()))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = brief.name,
                        fontSize = 30.rpxText(),
                        color = Pal.ink,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(8.rpx()))
                    Row(modifier = Modifier) {
                        // A rating of zero or below shows 暂无 instead of a number.
                        PgTag("评分 ${if (brief.avgRating > 0.0) brief.avgRating else "暂无"}")
                        Spacer(Modifier.width(12.rpx()))
                        PgTag("接单 ${brief.orderCount}")
                    }
                    Spacer(Modifier.height(8.rpx()))
                    // The intro falls back to the styles, then to 暂无简介, and is shown on one line.
                    Text(
                        text = brief.intro.ifBlank { brief.styles.ifBlank { "暂无简介" } },
                        fontSize = 24.rpxText(),
                        color = Pal.ink45,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.width(12.rpx()))
                // With a blank phone, dial only shows a toast.
                ActionLink("拨打") {
                    dial(context, brief.phone)
                }
            }
    }
}

// Card content for an order that is waiting for, or has failed, store verification:
// status, reject reason, submitted screenshots, the edit button and the withdraw action.
@Composable
internal fun ColumnScope.DOrderVerifyCardContent(
    rejected: Boolean,
    item: OrderItem,
    navigator: AppNavigator,
    orderId: Long,
    state: State<DOrderDetailViewModel.UiState>,
    askWithdraw: MutableState<Boolean>
) {
    Text(
        if (rejected) "核验未通过" else "待门店核验",
        color = if (rejected) Pal.frozenRed else Pal.ink,
        fontSize = rpxText(30),
        fontWeight = FontWeight.SemiBold
    )
    // The reject reason appears only for a rejected order whose reason is non-blank.
    if (rejected && item.verifyRejectReason.isNotBlank()) {
        Spacer(Modifier.height(rpx(10)))
        Text(
            "原因：${item.verifyRejectReason}",
            color = Pal.ink55,
            fontSize = rpxText(26),
            lineHeight = rpxText(39f)
        )
    }
    Spacer(Modifier.height(rpx(8)))
    Text(
        "已提交给门店的团购截图（顾客端不可见核验码之外的敏感信息）",
        color = Pal.ink45,
        fontSize = rpxText(22)
    )
    // Each shot entry is a label and an image URL, shown as a text row with a thumbnail.
    if (state.value.verifyShots.isNotEmpty()) {
        Spacer(Modifier.height(rpx(16)))
        for ((label, url) in state.value.verifyShots) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = rpx(10)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(label, color = Pal.ink, fontSize = rpxText(26))
                }
                RemoteImage(url, rpx(110))
            }
        }
    }
    Spacer(Modifier.height(rpx(16)))
    // Both buttons open the same self-order edit route for this order; only the wording differs
    // between rejected and pending.
    if (rejected) {
        PrimaryButton("修改并重提") {
            navigator.push(Route.DSelfOrder(editOrderId = orderId))
        }
    } else {
        PrimaryButton("修改提单信息") {
            navigator.push(Route.DSelfOrder(editOrderId = orderId))
        }
    }
    Spacer(Modifier.height(rpx(16)))
    // Only raises the screen's withdraw flag. The confirmation dialog and the withdraw call live
    // in DOrderDetailScreen, and withdrawing disables this button.
    TextButton(
        onClick = { askWithdraw.value = true },
        modifier = Modifier.fillMaxWidth()
            .heightIn(min = 48.dp),
        enabled = !state.value.withdrawing,
        content = {
            Text(
                if (state.value.withdrawing) "撤回中..." else "撤回订单",
                color = Pal.frozenRed,
                fontSize = rpxText(28)
            )
        }
    )
    Spacer(Modifier.height(rpx(8)))
    Text(
        "撤回后订单作废；如需重新购买请再次扫码下单",
        color = Pal.ink45,
        fontSize = rpxText(22),
        modifier = Modifier.fillMaxWidth()
    )
}

// Next-step section of an order's detail card; its hint text and buttons depend on the order status.
@Composable
fun ColumnScope.NextStepSection(
    item: OrderItem,
    model: DOrderDetailViewModel,
    navigator: AppNavigator,
    orderId: Long,
    state: State<DOrderDetailViewModel.UiState>,
) {
    InnerTitle(text = "下一步")
    // The pending_select wording depends on onlineSelect. Any status outside the list gets an
    // empty hint, which is not rendered.
    val s = when (item.status) {
        "pending_select" ->
            if (uiStateOf(state).onlineSelect) {
                "拍摄已完成，请通过线上方式选片；选片完成后由摄影店修图师确认"
            } else {
                "拍摄已完成，请前往选片地点挑选照片；选片完成后由摄影店修图师确认"
            }
        "arrived" -> "已确认到达，请与摄影师确认拍摄安排"
        "pending_dispatch" -> "等待门店安排摄影师，可在订单客服中联系门店"
        "shooting" -> "拍摄进行中，拍摄完成后请签署《拍摄完成确认书》确认"
        "pending_payment" -> "线下付款待门店确认；如已付款，请联系门店核实，无需重复付款"
        "pending_shoot" -> "请核对拍摄时间与地点，按约定到店；如需变更，请联系门店"
        "pending_retouch" -> "精修已完成，请查看精修效果并签署确认"
        "pending_review" -> "拍摄已完成，期待您的评价～"
        else -> ""
    }
    if (s.isNotBlank()) {
        Text(
            text = s,
            modifier = Modifier.padding(bottom = rpx(8)),
            color = Pal.ink55,
            fontSize = rpxText(24),
            lineHeight = rpxText(38f),
        )
    }
    val ui = uiStateOf(state)
    // The select-location box shows only for pending_select. With navigation disabled, its text is
    // plain grey, and a blank location reads 未配置，请联系摄影店.
    if (item.status == "pending_select") {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Pal.ink02, RoundedCornerShape(rpx(16)))
                .padding(horizontal = rpx(24), vertical = rpx(20)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            content = {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    content = {
                        Text(
                            "选片地点",
                            color = Pal.ink,
                            fontSize = rpxText(26),
                            fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(Modifier.height(rpx(6)))
                        val loc = ui.selectLocationText.ifBlank { "未配置，请联系摄影店" }
                        val tappable = ui.canNavigateSelect
                        Text(
                            text = loc,
                            modifier = if (tappable) Modifier.clickable { openSelectLocation(item) } else Modifier,
                            color = if (tappable) Pal.teal else Pal.ink45,
                            fontSize = rpxText(24),
                            textDecoration = if (tappable) TextDecoration.Underline else null,
                        )
                    },
                )
                if (ui.canNavigateSelect) {
                    Spacer(Modifier.width(rpx(12)))
                    ActionLink("导航") { onSelectLocationClick(item) }
                }
            },
        )
        Spacer(Modifier.height(rpx(16)))
    }
    // Only shooting, pending_retouch and pending_review get a primary button. The signing buttons
    // share submittingConfirm with the bottom bar, so both show 提交中... together.
    when (item.status) {
        "shooting" ->
            PrimaryButton(
                text = if (ui.submittingConfirm) "提交中..." else "确认拍摄完成",
                enabled = !ui.submittingConfirm,
                onClick = { onConfirmCompleteClick(model) },
            )
        "pending_retouch" ->
            PrimaryButton(
                text = if (ui.submittingConfirm) "提交中..." else "确认精修效果",
                enabled = !ui.submittingConfirm,
                onClick = { onConfirmRetouchClick(model) },
            )
        "pending_review" ->
            PrimaryButton(
                text = "去评价",
                onClick = { onReviewClick(navigator, orderId) },
            )
    }
    // Only the first pending review target is offered. It is hidden in pending_review, because 去评价
    // above already leads to the same page.
    ui.reviewPending.firstOrNull()?.let { rt ->
        if (item.status != "pending_review") {
            Spacer(Modifier.height(rpx(12)))
            OutlineButton(
                text = "评价${rt.label.ifBlank { "本次服务" }}（${rt.name}）",
                onClick = { onReviewClick(navigator, orderId) },
            )
        }
    }
}

/** Opens the photo selection location of the order. */
private fun onSelectLocationClick(item: OrderItem) {
    navToJsonLocation(item.selectLocation, "选片地点")
}

private fun onConfirmCompleteClick(model: DOrderDetailViewModel) {
    model.openConfirm("confirm_complete")
}

private fun onConfirmRetouchClick(model: DOrderDetailViewModel) {
    model.openConfirm("confirm_retouch")
}

private fun onReviewClick(navigator: AppNavigator, orderId: Long) {
    navigator.push(Route.DReview(orderId))
}

@Composable
private fun completionCard(
    confirmed: Boolean,
    model: DOrderDetailViewModel,
    state: State<DOrderDetailViewModel.UiState>,
    cardBox: ColumnScope,
) {
    InnerTitle("化妆完成确认")
    if (confirmed) {
        // Uses the signedAt of the first confirm_makeup entry. When it is absent, the time suffix
        // is left out and the sentence still reads as signed.
        val signed = uiStateOf(state).confirmations.find { it.step == "confirm_makeup" }?.signedAt
        val signedHint = signed?.let { "（${Format.formatDateTime(it)}）" } ?: ""
        Text(
            "您已签署《化妆完成确认书》，妆造环节确认完成$signedHint",
            color = Pal.ink45,
            fontSize = rpxText(24),
            lineHeight = rpxText(38f),
        )
    } else {
        Text(
            "化妆师已完成本次妆面，请查看妆面效果后签署《化妆完成确认书》确认",
            color = Pal.ink55,
            fontSize = rpxText(24),
            lineHeight = rpxText(38f),
            modifier = Modifier.padding(bottom = rpx(14)),
        )
        // Opens the same confirm_makeup signing sheet as the bottom bar and the 妆造 stage tap.
        PrimaryButton(
            text = if (uiStateOf(state).submittingConfirm) "提交中..." else "确认化妆完成",
            enabled = !uiStateOf(state).submittingConfirm,
            onClick = { model.openConfirm("confirm_makeup") },
        )
    }
}

/** Collapsible makeup artist card; when open it shows the artist and the makeup status. */
@Composable
private fun makeupCard(
    model: DOrderDetailViewModel,
    artistName: String,
    item: OrderItem,
    state: State<DOrderDetailViewModel.UiState>,
    cardBox: ColumnScope,
) {
    // Unlike most cards, the makeup card is open by default: a missing openMap entry counts as
    // open.
    val makeupOpen = uiStateOf(state).openMap["makeup"] ?: true
    CollapsibleHeader(
        "化妆师",
        makeupOpen,
        onToggle = { model.toggleCard("makeup") },
    )
    if (uiStateOf(state).openMap["makeup"] ?: true) {
        DetailRow("化妆师", artistName)
        // The status row shows only after makeup has started. makeupDoneAt then chooses 已完成 over
        // 化妆中.
        if (item.makeupStartedAt.isNotEmpty()) {
            DetailRow("妆造状态", if (item.makeupDoneAt.isNotEmpty()) "已完成" else "化妆中")
        }
    }
}

// Delivery card of the order detail screen: a collapsible section with the negative and
// retouched photo groups, their preview grids, the cloud drive link, the download actions
// and the album link.
@Composable
private fun ColumnScope.DeliveryCardContent(
    model: DOrderDetailViewModel,
    deliveries: OrderDeliveries,
    cloudLink: String,
    context: Context,
    item: OrderItem,
    state: State<DOrderDetailUiState>,
    previewTitle: MutableState<String>,
    previewPhotos: MutableState<List<DeliveryPhoto>>,
    previewIndex: MutableState<Int>,
    navigator: AppNavigator,
) {
        // Collapsed by default; the 精修 and 选片 stage taps expand it through expandCard.
        CollapsibleHeader(
            "底片与精修",
            state.value.openMap["delivery"] ?: false,
            { toggleDeliveryCard(model) },
        )
        if (state.value.openMap["delivery"] ?: false) {
            // The saving line uses the view model's savingText when there is one, so single-photo,
            // group and full downloads share one progress message.
            if (state.value.savingDelivery) {
                Text(
                    state.value.savingText.takeIf { !it.isNullOrBlank() } ?: "保存中...",
                    fontSize = rpxText(24), color = Pal.teal,
                )
            }

            // Empty-state texts: with no photos and no link, the upload hint shows; with a link
            // but no photos, the cloud download hint shows. When photos exist, neither appears.
            if (deliveries.isEmpty() && cloudLink.isNullOrBlank()) {
                Text(
                    "摄影店/修图师尚未上传底片与精修成品，上传后会显示在这里，并自动归档到「我的相册」。",
                    fontSize = rpxText(24), color = Pal.ink55, lineHeight = rpxText(38f),
                )
            }

            if (deliveries.isEmpty() && !cloudLink.isNullOrBlank()) {
                Text(
                    "摄影师选择了网盘交付，请复制链接到电脑/手机浏览器下载原图。",
                    fontSize = rpxText(24), color = Pal.ink45, lineHeight = rpxText(36f),
                )
            }

            // The key picks the list and is also the group name sent to downloadDeliveries. A
            // group with no photos gets no header, grid or buttons.
            listOf("negative" to "底片", "retouched" to "精修成品").forEach { (key, label) ->
                val photos = if (key == "negative") deliveries.negative else deliveries.retouched
                if (photos.isNotEmpty()) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = rpx(16)),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("$label（${photos.size}）", fontSize = rpxText(26), color = Pal.ink, fontWeight = FontWeight.SemiBold)
                        TextButton(
                            onClick = { downloadDeliveryGroup(model, context, item, key) },
                            enabled = !state.value.savingDelivery,
                            modifier = Modifier.heightIn(min = 48.dp),
                        ) {
                            SaveDeliveryButtonLabel(state)
                        }
                    }
                    // A grid tap opens the gallery at the tapped photo, while the browse button
                    // below opens it at the first photo.
                    DeliveryPreviewGrid(
                        photos,
                        label,
                        { index ->
                            openDeliveryGroupAt(label, photos, previewTitle, previewPhotos, previewIndex, index)
                        },
                    )
                    OutlineButton(
                        text = "浏览全部$label（${photos.size} 张）",
                        modifier = Modifier.padding(top = rpx(16)).heightIn(min = 48.dp),
                        onClick = { openDeliveryGroup(label, photos, previewTitle, previewPhotos, previewIndex) },
                    )
                    Text(
                        "点图进入整组浏览，可切换原图并保存单张",
                        fontSize = rpxText(22), color = Pal.ink65,
                        modifier = Modifier.padding(top = rpx(12), bottom = rpx(16)),
                    )
                }
            }

            // The link is shown truncated to two lines, but copying sends the full string.
            if (!cloudLink.isNullOrBlank()) {
                Spacer(Modifier.height(rpx(16)))
                Text("网盘链接", fontSize = rpxText(26), color = Pal.ink, fontWeight = FontWeight.SemiBold)
                Text(
                    cloudLink,
                    fontSize = rpxText(22), color = Pal.teal,
                    modifier = Modifier.padding(top = rpx(6)),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(rpx(10)))
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(rpx(999))).background(Pal.ink02).clickable { copyCloudUrl(context, cloudLink) }
                        .padding(horizontal = rpx(28), vertical = rpx(14)),
                ) {
                    Text("复制链接", fontSize = rpxText(24), color = Pal.ink)
                }
            }

            if (!deliveries.isEmpty()) {
                Spacer(Modifier.height(rpx(20)))
                // The total counts both groups; e.g. 12 negatives and 30 retouched photos give
                // 全部下载（42 张）. Passing a null group to downloadDeliveries stands for every group.
                PrimaryButton(
                    text = if (state.value.savingDelivery) {
                        state.value.savingText.takeIf { !it.isNullOrBlank() } ?: "保存中..."
                    } else {
                        "全部下载（${deliveries.negative.size + deliveries.retouched.size} 张）"
                    },
                    enabled = !state.value.savingDelivery,
                    onClick = { downloadAllDeliveries(model, context, item) },
                )
                Text("照片仅为预览，点击下载为原图；网盘链接（如阿里云盘）内也是原图", modifier = Modifier.fillMaxWidth().padding(top = rpx(12)), fontSize = rpxText(22), color = Pal.ink45, textAlign = TextAlign.Center)
            }

            // The album link also appears for a completed order that has neither photos nor a
            // link.
            val showAlbumEntry = item.status == "completed" || !deliveries.isEmpty() || !cloudLink.isNullOrBlank()
            if (showAlbumEntry) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = rpx(20)),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    ActionLink(
                        text = "照片已归档到「我的相册」›",
                        onClick = { openAlbumDetail(navigator, item) }
                    )
                }
            }
    }
}

private fun toggleDeliveryCard(model: DOrderDetailViewModel) {
    model.toggleCard("delivery")
}

private fun downloadDeliveryGroup(model: DOrderDetailViewModel, context: Context, item: OrderItem, groupName: String) {
    model.downloadDeliveries(context, item, groupName)
}

@Composable
private fun RowScope.SaveDeliveryButtonLabel(state: State<DOrderDetailViewModel.UiState>) {
    Text(if (state.value.savingDelivery) "保存中..." else "保存本组", color = Pal.ink, fontSize = rpxText(24))
}

// Opens the photo viewer for a delivery group at the tapped photo.
private fun openDeliveryGroupAt(
    groupName: String,
    photos: List<DeliveryPhoto>,
    groupNameState: MutableState<String>,
    photosState: MutableState<List<DeliveryPhoto>>,
    indexState: MutableState<Int>,
    index: Int,
) {
    // The list is written last, and the gallery opens once it is non-empty. All three writes
    // happen in one click handler, so the gallery's first composition already sees the title and
    // index.
    groupNameState.value = groupName
    indexState.value = index
    photosState.value = photos
}

// Opens the photo viewer for a delivery group at its first photo.
private fun openDeliveryGroup(
    groupName: String,
    photos: List<DeliveryPhoto>,
    groupNameState: MutableState<String>,
    photosState: MutableState<List<DeliveryPhoto>>,
    indexState: MutableState<Int>,
) {
    groupNameState.value = groupName
    indexState.value = 0
    photosState.value = photos
}

private fun copyCloudUrl(context: Context, url: String) {
    // Reached only with a non-blank link from the 复制链接 chip; the toast text is fixed rather than
    // passed in.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("cloudUrl", url))
    AppEvents.toast("链接已复制")
}

private fun downloadAllDeliveries(model: DOrderDetailViewModel, context: Context, item: OrderItem) {
    model.downloadDeliveries(context, item, null)
}

private fun openAlbumDetail(navigator: AppNavigator, item: OrderItem) {
    navigator.push(Route.DAlbumDetail(item.id))
}

@Composable
private fun ColumnScope.ServiceConfirmationCardContent(model: DOrderDetailViewModel, state: State<DOrderDetailViewModel.UiState>) {
    // Remembered per model, so the header's click lambda keeps the same identity across
    // recompositions.
    val onToggle = remember(model) { { toggleSignCard(model) } }
    CollapsibleHeader("服务确认书", state.value.openMap["sign"] ?: false, onToggle)
    if (state.value.openMap["sign"] ?: false) {
        Text(
            "以下为您已签署的服务确认书，作为服务完成与双方约定的凭证。",
            color = Pal.ink45,
            fontSize = rpxText(24),
            lineHeight = rpxText(38f),
        )
        for (confirmation in state.value.confirmations) {
            // The title comes from the loaded notice for the step when there is one, otherwise
            // from confirmTitleOf, which also covers steps missing from notices.
            val title = state.value.notices[confirmation.step]?.title ?: confirmTitleOf(confirmation.step)
            SignedConfirmationRow(
                title,
                confirmation.signerName,
                Format.formatDateTime(confirmation.signedAt),
                confirmation.signatureImage,
            )
            // The clause version line is shown only for confirmations that recorded a version.
            if (!confirmation.noticeVersion.isBlank()) {
                Text("签署条款版本：" + confirmation.noticeVersion, color = Pal.ink65, fontSize = rpxText(22))
            }
        }
    }
}

private fun toggleSignCard(model: DOrderDetailViewModel) {
    model.toggleCard("sign")
}

@Composable
private fun ColumnScope.reviewsCardContent(
    model: DOrderDetailViewModel,
    state: State<DOrderDetailUiState>,
    reviewImagePreviewOpen: MutableState<Boolean>,
    reviewPostDialogOpen: MutableState<Boolean>,
) {
    val uiState by state

    // The preview URL is local to this card, while the open flag is the screen-level MutableState
    // delegated here. The preview at the end reads both.
    var previewImageUrl by remember { mutableStateOf<String?>(null) }
    var showImagePreview by reviewImagePreviewOpen

    // Uses == true, so a missing entry counts as collapsed.
    CollapsibleHeader(
        "我的评价",
        uiState.openMap["myReviews"] == true
    ) { model.toggleMyReviews() }

    if (uiState.openMap["myReviews"] == true) {
        // Summary rows list every visible review. The detailed list below comes from
        // expandedReviews and appears only while expanded.
        uiState.visibleReviews.forEach { review ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = rpx(14)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = review.targetLabel,
                    color = Pal.ink,
                    fontSize = rpxText(26),
                    fontWeight = FontWeight.SemiBold
                )
                if (review.targetName.isNotBlank()) {
                    Spacer(Modifier.width(rpx(12)))
                    Text(
                        text = review.targetName,
                        color = Pal.ink45,
                        fontSize = rpxText(24)
                    )
                }
                Spacer(Modifier.weight(1f))
                StarRow(review.stars, rpxText(24))
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { model.toggleReviewExpanded() }
                .padding(top = rpx(20)),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = if (uiState.reviewExpanded) "收起评价" else "更多评价",
                color = Pal.ink65,
                fontSize = rpxText(26)
            )
            Spacer(Modifier.width(rpx(8)))
            Text(
                text = if (uiState.reviewExpanded) "▲" else "▼",
                color = Pal.ink45,
                fontSize = rpxText(20)
            )
        }

        if (uiState.reviewExpanded) {
            // An image tap stores its URL before opening the preview, so ImagePreview shows the
            // tapped image.
            uiState.expandedReviews.forEach { review ->
                ReviewExpandItem(review) { url ->
                    previewImageUrl = url
                    showImagePreview = true
                }
            }
        }

        // Remembered inside the open branch, so collapsing the card forgets the flag and closes
        // the follow-up input.
        var addingReview by remember { mutableStateOf(false) }

        // A follow-up is offered only for reviewed orders that have none yet.
        val canAddFollowUp = uiState.followUpText.isBlank() &&
            uiState.expandedReviews.isNotEmpty() &&
            uiState.order?.status in listOf("pending_review", "completed")

        // An existing follow-up is shown read-only. Otherwise the add link appears only when there
        // is at least one detailed review and the order is pending_review or completed.
        if (uiState.followUpText.isNotBlank()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = rpx(16))
                    .background(Pal.ink02, RoundedCornerShape(rpx(12)))
                    .padding(horizontal = rpx(20), vertical = rpx(16)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "我的追评",
                    color = Pal.ink45,
                    fontSize = rpxText(22)
                )
                Spacer(Modifier.height(rpx(6)))
                Text(
                    text = uiState.followUpText,
                    color = Pal.ink68,
                    fontSize = rpxText(24)
                )
            }
        } else if (canAddFollowUp) {
            Text(
                text = "＋ 追加评价",
                modifier = Modifier
                    .clickable { addingReview = true }
                    .padding(top = rpx(14), bottom = rpx(6)),
                color = Pal.amber,
                fontSize = rpxText(24),
                fontWeight = FontWeight.SemiBold
            )
        }

        if (addingReview) {
            // Submitting closes the input right after handing the text to submitFollowUp, without
            // waiting for a result; cancelling just closes it.
            ModalInput(
                "追加评价",
                "追评将展示在订单评价下方，提交后不可修改。",
                "写下这段服务的补充体验",
                { text ->
                    model.submitFollowUp(text)
                    addingReview = false
                },
                { addingReview = false },
                true,
                "请填写追评内容",
                "提交"
            )
        }
    }
    // The preview sits outside the open branch, so it stays up even if the card is collapsed.
    // Closing it clears only the flag and keeps the last URL.
    if (showImagePreview) previewImageUrl?.let { url -> ImagePreview(url) { showImagePreview = false } }
}

private fun readLabel(state: MutableState<String?>): String? = state.value

private fun readPhotos(state: MutableState<List<DeliveryPhoto>>): List<DeliveryPhoto> =
    state.value

private fun readText(state: MutableState<String>): String = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun readSelection(state: MutableState<String>): String = state.value

private fun readIndex(state: MutableState<Int>): Int = state.value

/**
 * Used to close the withdraw dialog, both on dismiss and before the withdraw request.
 */
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun resetFields(
    nickname: MutableState<String?>,
    note: MutableState<String>,
) {
    setNullableText(nickname, null)
    setNoteText(note, "")
}

/**
 * Emptying the list is what closes the delivery gallery.
 */
private fun clearPhotos(photos: MutableState<List<DeliveryPhoto>>) {
    setPhotoList(photos, emptyList())
}

/** Stable identity per anchor so the strip can scroll each stage node into view. */
private fun stageRequester(
    map: MutableMap<String, BringIntoViewRequester>,
    key: String,
): BringIntoViewRequester = map.getOrPut(key) { BringIntoViewRequester() }

/** Handles a tap on a stage node: opens the matching card or confirm sheet, then scrolls its anchor into view. */
private fun onStageTap(
    model: DOrderDetailViewModel,
    nav: AppNavigator,
    orderId: Long,
    scope: CoroutineScope,
    uiState: State<DOrderDetailViewModel.UiState>,
    stageRequesters: MutableMap<String, BringIntoViewRequester>,
    label: String,
) {
    // The order may be null before the first load. The null-safe checks then skip every
    // confirmation, and the taps only expand cards.
    val order = uiStateOf(uiState).order
    // Example: tapping 选片 expands the delivery card and scrolls to the 精修 anchor. 下单 changes no
    // card and only scrolls to the order card. 评价 pushes the review page and still launches a
    // scroll to the 评价 anchor, which exists only while the reviews card is shown.
    when (label) {
        "妆造" -> {
            // 已指派妆造师、妆造已开始且尚未确认妆造时，弹出确认。
            val makeupAssigned = (order?.makeupArtistId ?: 0L) > 0L
            // Same makeup test as OrderActionBar. When it holds, the signing sheet opens and the
            // makeup card is expanded as well.
            if (
                makeupAssigned &&
                order?.makeupStartedAt.isNullOrEmpty() == false &&
                uiStateOf(uiState).confirmations.none { it.step == "confirm_makeup" }
            ) {
                model.openConfirm("confirm_makeup")
            }
            model.expandCard("makeup")
        }
        "拍摄" -> {
            // 拍摄 and 摄影师 behave the same: they expand the photographer card when a photographer is
            // assigned, otherwise the shoot card.
            val photographerAssigned = uiStateOf(uiState).photographer != null
            model.expandCard(if (photographerAssigned) "photographer" else "shoot")
        }
        "摄影师" -> {
            val photographerAssigned = uiStateOf(uiState).photographer != null
            model.expandCard(if (photographerAssigned) "photographer" else "shoot")
        }
        "精修" -> {
            // 待精修时弹出精修确认。
            val retouchStarted = order?.status == "pending_retouch"
            // Only pending_retouch opens the retouch confirmation; other statuses just expand the
            // delivery card.
            if (retouchStarted) {
                model.openConfirm("confirm_retouch")
            }
            model.expandCard("delivery")
        }
        "选片" -> model.expandCard("delivery")
        "评价" -> nav.push(Route.DReview(orderId))
        else -> Unit
    }
    // 滚动目标：拍摄/摄影师→摄影师或拍摄信息卡，选片→精修卡，其余为同名卡。
    val anchor = when (label) {
        "拍摄", "摄影师" -> if (uiStateOf(uiState).photographer != null) "摄影师" else "拍摄信息"
        "选片" -> "精修"
        else -> label
    }
    // bringIntoView suspends, so it runs in the scope. The anchor's requester is tried first, then
    // the tapped label's.
    scope.launch { scrollToStage(stageRequesters, anchor, label) }
}

private fun onWithdrawConfirm(
    model: DOrderDetailViewModel,
    orderId: Long,
    showWithdrawConfirm: MutableState<Boolean>,
    nav: AppNavigator,
) {
    // The dialog closes before the request is made. nav.pop is handed to withdrawSelfTicket as its
    // callback, so the page is left only when the view model invokes it.
    writeFlag(showWithdrawConfirm, false)
    model.withdrawSelfTicket(orderId) { nav.pop() }
}

private fun onDismissFlag(state: MutableState<Boolean>) {
    writeFlag(state, false)
}

private fun onDownloadPhoto(
    uiState: State<DOrderDetailViewModel.UiState>,
    model: DOrderDetailViewModel,
    context: Context,
    p: DeliveryPhoto,
) {
    // Does nothing until the order has loaded.
    val order = uiStateOf(uiState).order ?: return
    model.downloadDeliveryPhoto(context, order, p)
}

private fun onCloseConfirm(model: DOrderDetailViewModel) {
    model.closeConfirm()
}

private fun onSubmitConfirm(
    model: DOrderDetailViewModel,
    orderId: Long,
    step: String?,
    name: String,
    uri: String,
) {
    // Launched in viewModelScope, so the submission keeps running if the sheet leaves composition.
    // A null step is sent as an empty string.
    model.viewModelScope.launch { model.submitConfirm(name, uri, step.orEmpty(), orderId) }
}

private fun onCancelConfirm(model: DOrderDetailViewModel) {
    model.closeConfirm()
}

@Composable
private fun ColumnScope.NoticeSection(
    model: DOrderDetailViewModel,
    uiState: State<DOrderDetailViewModel.UiState>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(rpx(36)),
        verticalArrangement = Arrangement.spacedBy(rpx(24)),
    ) {
        // While loading, a neutral message shows; after a failure, noticesError shows in red, or a
        // generic text when the error is blank.
        Text(
            if (uiStateOf(uiState).noticesLoading) "正在加载确认书条款..."
            else uiStateOf(uiState).noticesError.ifBlank { "当前条款不可用，请重新加载" },
            color = if (uiStateOf(uiState).noticesLoading) Pal.ink65 else Pal.frozenRed,
            fontSize = rpxText(28),
        )
        // Retry passes force = true, and the button is disabled while a load is running.
        PrimaryButton(
            text = if (uiStateOf(uiState).noticesLoading) "加载中..." else "重新加载条款",
            enabled = !uiStateOf(uiState).noticesLoading,
            onClick = { model.ensureNotices(force = true) },
        )
    }
}

@Suppress("unused")
private fun onDismissConfirmError(model: DOrderDetailViewModel) {
    model.dismissConfirmError()
}

private fun onConfirmErrorOk(model: DOrderDetailViewModel) {
    model.dismissConfirmError()
}

// 服务结束评价弹窗(可稍后)。
private fun onReviewNow(
    model: DOrderDetailViewModel,
    nav: AppNavigator,
    orderId: Long,
) {
    // This and onDismissReview both clear the prompt; only this one then opens the review page.
    model.dismissReviewPrompt()
    nav.push(Route.DReview(orderId))
}

private fun onDismissReview(model: DOrderDetailViewModel) {
    model.dismissReviewPrompt()
}

// 申请改约地点。
private fun onPickLocApply(model: DOrderDetailViewModel, index: Int) {
    model.pickLocApply(index)
}

private fun onLocApplyReason(model: DOrderDetailViewModel, it: String) {
    model.setLocApplyReason(it)
}

private fun onCloseLocApply(model: DOrderDetailViewModel) {
    model.closeLocApply()
}

private fun onSubmitLocApply(model: DOrderDetailViewModel, orderId: Long) {
    model.submitLocApply(orderId)
}

private fun onShootApptMode(model: DOrderDetailViewModel, it: String) {
    model.setShootApptMode(it)
}

private fun onShootApptDate(model: DOrderDetailViewModel, it: String) {
    model.setShootApptDate(it)
}

private fun onShootApptClock(model: DOrderDetailViewModel, it: String) {
    model.setShootApptClock(it)
}

private fun onCloseShootAppt(model: DOrderDetailViewModel) {
    model.closeShootAppt()
}

private fun onSubmitShootAppt(model: DOrderDetailViewModel, orderId: Long) {
    model.submitShootAppt(orderId)
}

@Suppress("unused")
private fun onBackFromShootAppt(nav: AppNavigator) {
    nav.pop()
}

// Passes the chosen review item on to the selection callback.
private fun forwardReviewSelection(onSelect: (String) -> Unit, value: String) {
    onSelect(value)
}

@Composable
private fun ShootApptSheet(
    isChange: Boolean,
    mode: String,
    date: String,
    clock: String,
    startDate: String,
    endDate: String,
    minClock: String,
    maxClock: String,
    rangeText: String,
    submitting: Boolean,
    onMode: (String) -> Unit,
    onDate: (String) -> Unit,
    onClock: (String) -> Unit,
    onClose: () -> Unit,
    onSubmit: () -> Unit,
) {
    BottomSheet(
        title = if (isChange) "修改拍摄时间" else "预约拍摄时间",
        onClose = onClose,
        footer = {
            SheetFooter(
                leftLabel = "取消",
                rightLabel = if (submitting) "提交中..." else "确认",
                onLeft = onClose,
                onRight = onSubmit,
                rightEnabled = !submitting,
            )
        },
    ) {
        Text(
            "妆造已开始，请确认拍摄时间；选择「与摄影师商议」时由摄影师与您沟通具体时间。",
            modifier = Modifier.padding(horizontal = 36.rpx(), vertical = 16.rpx()),
            color = Pal.ink45,
            fontSize = 24.rpxText(),
        )
        // The mode values are negotiate and specific. The date and time pickers appear only for
        // specific.
        ShootApptOption("与摄影师商议", mode == "negotiate") { onMode("negotiate") }
        ShootApptOption("指定时间", mode == "specific") { onMode("specific") }
        if (mode == "specific") {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 36.rpx(), vertical = 14.rpx()),
                horizontalArrangement = Arrangement.spacedBy(16.rpx()),
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(14.rpx()))
                        .background(Pal.ink06)
                        .padding(horizontal = 20.rpx(), vertical = 18.rpx()),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The pickers are bounded by the view model's start and end dates and its min
                    // and max clock. rangeText describes that window beneath them.
                    DatePickField(date, "选择日期", onDate, startDate, endDate)
                }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(14.rpx()))
                        .background(Pal.ink06)
                        .padding(horizontal = 20.rpx(), vertical = 18.rpx()),
                    contentAlignment = Alignment.TopStart,
                ) {
                    TimePickField(clock, "选择时间", onClock, minClock, maxClock)
                }
            }
            Text(
                rangeText,
                modifier = Modifier.padding(horizontal = 36.rpx(), vertical = 6.rpx()),
                color = Pal.ink45,
                fontSize = 22.rpxText(),
            )
        }
    }
}

/** A selectable row: a round check mark followed by the option text. */
@Composable
private fun ShootApptOption(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = rpx(36), vertical = rpx(18)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
        // The check mark is drawn only inside the selected option's dot.
        Box(Modifier.size(rpx(36)).clip(CircleShape).background(
            if (selected) Pal.ink else Pal.ink06), contentAlignment = Alignment.Center) {
            if (selected) Text("✓", color = Pal.paper,
                fontSize = rpxText(20), fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(rpx(18)))
        Text(label, color = Pal.ink, fontSize = rpxText(28),
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}

/** Bottom sheet for requesting a different shoot location. */
@Composable
private fun LocationApplySheet(
    locations: List<PackageLocationDto>,
    selectedIdx: Int,
    reason: String,
    submitting: Boolean,
    onSelect: (Int) -> Unit,
    onReasonChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onMapPick: () -> Unit,
    onSubmit: () -> Unit
) {
    BottomSheet(
        title = "申请更换拍摄地点",
        onClose = onDismiss,
        footer = {
            SheetFooter(
                leftLabel = "取消", rightLabel = if (submitting) "提交中..." else "提交申请",
                onLeft = onDismiss, onRight = onSubmit, rightEnabled = !submitting
            )
        }
    ) {
        locationApplySheetItems(locations, selectedIdx, onSelect, reason, onReasonChange, onMapPick)
    }
}

// ─── Apply-location bottom-sheet body ──────────────────────────────────────
@Composable
private fun ColumnScope.locationApplySheetContent(
    items: List<PackageLocationDto>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    reason: String,
    onReasonChange: (String) -> Unit,
) {
    Text(
        text = "选择要更换的拍摄地点，提交后由摄影店审核",
        color = Pal.ink45,
        fontSize = rpxText(24),
        modifier = Modifier.padding(horizontal = 36.rpx, vertical = 16.rpx),
    )
    // Selection is by index into items. A selectedIndex outside the list, such as -1, leaves every
    // row unselected.
    items.forEachIndexed { index, loc ->
        val selected = index == selectedIndex
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onSelect(index) }
                .padding(horizontal = 36.rpx, vertical = 20.rpx),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Radio dot
            Box(
                modifier = Modifier
                    .size(36.rpx)
                    .clip(RoundedCornerShape(999.rpx))
                    .background(if (selected) Pal.ink else Pal.ink06),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = if (selected) "✓" else "",
                    color = Pal.paper,
                    fontSize = rpxText(20),
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.width(18.rpx))
            Column(modifier = Modifier.weight(1f)) {
                // The title falls back to the address when the name is blank; the address is then
                // repeated below it in grey.
                Text(
                    text = loc.name.ifBlank { loc.address },
                    color = Pal.ink,
                    fontSize = rpxText(28),
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                )
                if (loc.address.isNotBlank()) {
                    Spacer(Modifier.height(4.rpx))
                    Text(
                        text = loc.address,
                        color = Pal.ink45,
                        fontSize = rpxText(22),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
    // Reason textarea
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 36.rpx, vertical = 20.rpx),
    ) {
        // Placeholder drawn behind the field while the reason is empty
        if (reason.isEmpty()) {
            Text("申请原因（选填）", color = Pal.ink30, fontSize = rpxText(26))
        }
        // The field sits on top of the placeholder in the same Box. The placeholder vanishes as
        // soon as reason is non-empty.
        BasicTextField(
            value = reason,
            onValueChange = onReasonChange,
            textStyle = TextStyle(
                color = Pal.ink,
                fontSize = rpxText(26),
            ),
            cursorBrush = SolidColor(Pal.ink),
            modifier = Modifier
                .fillMaxWidth()
                .background(Pal.paper, RoundedCornerShape(12.rpx))
                .padding(horizontal = 20.rpx, vertical = 18.rpx),
        )
    }
}

// Full-screen dialog that pages through delivery photos with previous, next, save and close actions.
@Composable
fun DeliveryGallery(
    title: String,
    photos: List<DeliveryPhoto>,
    initialIndex: Int,
    saving: Boolean,
    savingText: String,
    onClose: () -> Unit,
    onSave: (DeliveryPhoto) -> Unit,
) {
    // initialPage is read only when the pager state is first created. Clamping to photos.indices
    // turns e.g. 9 with 6 photos into page 5. It needs a non-empty list, because coerceIn throws
    // on an empty range, and the screen composes the gallery only while the list is non-empty.
    val pagerState = rememberPagerState(
        initialPage = initialIndex.coerceIn(photos.indices),
        pageCount = { photos.size },
    )
    val scope = rememberCoroutineScope()
    // usePlatformDefaultWidth = false lets the dialog fill the screen width instead of the
    // platform's narrower default.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .background(Pal.paper)
                .padding(16.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The header shows the group title and the 1-based position, e.g. 底片 · 3/12 on the
                // third of twelve photos.
                Text(
                    title + " · " + (pagerState.currentPage + 1) + "/" + photos.size,
                    color = Pal.ink,
                    fontSize = rpxText(28),
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClose) { Text("关闭", color = Pal.brand, fontSize = rpxText(28)) }
            }
            HorizontalPager(pagerState, modifier = Modifier.fillMaxWidth().weight(1f)) { page ->
                DeliveryGalleryPage(photos, title, page)
            }
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Previous and next are disabled on the first and last page respectively; swiping
                // is always available.
                TextButton(
                    onClick = { scope.goToPreviousPage(pagerState, photos) },
                    enabled = pagerState.currentPage > 0,
                ) { Text("上一张", color = Pal.brand, fontSize = rpxText(28)) }
                Text("左右滑动浏览", color = Pal.ink65, fontSize = rpxText(22))
                TextButton(
                    onClick = { scope.goToNextPage(pagerState, photos) },
                    enabled = pagerState.currentPage < photos.lastIndex,
                ) { Text("下一张", color = Pal.brand, fontSize = rpxText(28)) }
            }
            // Saves the photo of the pager's current page, through onSave to the screen's download
            // handler.
            PrimaryButton(
                text = if (saving) savingText.ifBlank { "保存中..." } else "保存当前原图",
                onClick = { pagerState.saveCurrentPhoto(photos, onSave) },
                enabled = !saving,
                modifier = Modifier.heightIn(min = 48.dp),
            )
        }
    }
}

// One page of the delivery photo gallery, with loading, error and retry handling.
@Composable
fun PagerScope.DeliveryGalleryPage(photos: List<DeliveryPhoto>, label: String, index: Int) {
        // The pager's page count is photos.size, so index is within the list.
        val photo = photos[index]
        //将url作为key参数
        val url=photo.url
        // showOriginal and retryCount reset when the page's photo URL changes. The loading and
        // error flags also reset when switching to the original, so the new image starts in the
        // loading state.
        val showOriginal = remember(url) { mutableStateOf(false) }
        val isError = remember(url,showOriginal.value) { mutableStateOf(false) }
        val isLoading = remember(url,showOriginal.value) { mutableStateOf(true) }
        val retryCount = remember(url) { mutableStateOf(0) }

        // Thumbnail first, falling back to the full URL when there is no thumbnail.
        val displayUrl = if (showOriginal.value) photo.url else photo.thumbUrl.ifBlank { photo.url }

        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 使用 weight(1f) 占据大部分空间，保证图片有真实高度可加载
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center
            ) {
                // Keying on the display URL and the retry count recreates AsyncImage, so
                // incrementing retryCount starts a fresh load of the same URL.
                key(displayUrl, retryCount.value) {
                    AsyncImage(
                        model = ImageLoader.modelFor(displayUrl),
                        contentDescription = "$label，第 ${index + 1} 张${if (showOriginal.value) "原图" else "预览"}",
                        modifier = Modifier.fillMaxSize(),
                        onLoading = {
                            isLoading.value = true
                            isError.value = false
                        },
                        onSuccess = {
                            isLoading.value = false
                            isError.value = false
                        },
                        onError = {
                            isLoading.value = false
                            isError.value = true
                        },
                        contentScale = ContentScale.Fit
                    )
                }
                if (isLoading.value) {
                    Text("图片加载中...", color = Pal.ink65)
                }
                // The retry button only bumps retryCount; the new image's load callbacks then
                // reset the loading and error flags.
                if (isError.value) {
                    PrimaryButton(
                        text = "图片加载失败，点击重试",
                        modifier = Modifier.padding(16.dp).heightIn(min = 48.dp),
                        onClick = { retryCount.value++ }
                    )
                }
            }
            // Offered only when there is a distinct thumbnail to replace. Once chosen, the
            // original stays until the page's URL changes.
            if (!showOriginal.value && photo.thumbUrl.isNotBlank() && photo.thumbUrl != photo.url) {
                TextButton(onClick = { showOriginal.value = true }, content = ComposableSingletonsDOrderDetailScreen.viewOriginalText)
            }
        }

}

// Lays out the delivery photo preview grid: the first six photos in rows of tappable
// thumbnails, with the sixth cell showing how many more photos there are.
@Composable
private fun DeliveryPreviewGrid(
    photos: List<DeliveryPhoto>,
    label: String,
    onPhotoClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        val spacing = 8.dp
        // One column per 96 dp, clamped to between 2 and 4. Example: 360 dp gives 3 columns and
        // cells of (360 - 16) / 3, about 114.7 dp; 240 dp gives 2 columns and 500 dp gives 4.
        val columns = (maxWidth / 96.dp).toInt().coerceIn(2, 4)
        val cellWidth = (maxWidth - spacing * (columns - 1)) / columns
        Column(
            verticalArrangement = Arrangement.spacedBy(spacing),
            horizontalAlignment = Alignment.Start,
        ) {
            // At most six thumbnails are laid out: with 3 columns that is two full rows, and with
            // 4 columns a row of four and a row of two.
            photos.take(6).chunked(columns).forEachIndexed { rowIndex, rowPhotos ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(spacing),
                    verticalAlignment = Alignment.Top,
                ) {
                    // photoIndex recovers the position in photos, because take and chunked keep
                    // the order, so a tap opens the gallery at that same photo.
                    rowPhotos.forEachIndexed { columnIndex, photo ->
                        val photoIndex = rowIndex * columns + columnIndex
                        Box(
                            modifier = Modifier
                                .size(cellWidth)
                                .clip(RoundedCornerShape(rpx(16)))
                                .clickable(
                                    role = Role.Button,
                                    onClickLabel = "浏览$label",
                                ) { onPhotoClick(photoIndex) }
                                .semantics(mergeDescendants = false) {
                                    contentDescription = "$label，第 ${photoIndex + 1} 张，共 ${photos.size} 张"
                                },
                            contentAlignment = Alignment.TopStart,
                        ) {
                            RemoteImage(
                                photo.thumbUrl.ifBlank { photo.url },
                                cellWidth,
                                cellWidth,
                            )
                            // The sixth cell carries a count of the photos not shown, e.g. 10
                            // photos give +4. Tapping it still opens the gallery at index 5.
                            if (photoIndex == 5 && photos.size > 6) {
                                Box(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .background(Color(0x990A3D17)),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        "+${photos.size - 6}",
                                        color = Pal.paper,
                                        fontSize = rpxText(34),
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ProgressSteps(
    stages: List<DOrderDetailViewModel.ProgressStage>,
    onStageClick: (String) -> Unit = {},
) {
    // 按 (label.isNotEmpty()) 过滤,只渲染可见节点。
    val visible = stages.filter { it.label.isNotEmpty() }
    // Each node has a weight-1 connector on every side that faces a neighbour and a half-weight
    // spacer on its outer side. Two adjacent nodes therefore share a pair of segments, and the end
    // nodes sit half a segment in from the edges.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Example: with states 2, 1, 0, both segments between the first and second node are solid,
        // and neither between the second and third, because the second is not done and the third
        // has not started. State 1 marks the current node, and state 2 also shows a check mark.
        visible.forEachIndexed { i, s ->
            // 左:与上一节点的连线;若本节点已开始(state>0),整段实心。
            if (i > 0) {
                val leftDone = s.state > 0
                Box(
                    Modifier
                        .weight(1f)
                        .height(4.rpx)
                        .background(if (leftDone) Pal.ink else Pal.ink08),
                )
            } else {
                Spacer(Modifier.weight(0.5f))
            }
            // 节点球:已开始的节点(state>=1)尺寸更大;state>0 时实心 Pal.ink,否则 Pal.ink14。
            val dotSize = if (s.state >= 1) 28.rpx else 22.rpx
            Column(
                modifier = Modifier.clickable { onStageClick(s.label) },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .size(dotSize)
                        .clip(RoundedCornerShape(999.rpx))
                        .background(if (s.state > 0) Pal.ink else Pal.ink14),
                    contentAlignment = Alignment.Center,
                ) {
                    if (s.state == 2) {
                        Text("✓", color = Pal.paper, fontSize = 14.rpxText)
                    }
                }
                Spacer(Modifier.height(8.rpx))
                Text(
                    s.label,
                    color = when (s.state) { 1 -> Pal.ink; 2 -> Pal.ink65; else -> Pal.ink30 },
                    fontSize = 22.rpxText,
                    fontWeight = if (s.state == 1) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
            // 右侧连线:仅当本节点 DONE(state=2)且下一节点已开始(state>0)时染实心。
            if (i < visible.lastIndex) {
                val rightDone = visible[i + 1].state > 0 && s.state >= 2
                Box(
                    Modifier
                        .weight(1f)
                        .height(4.rpx)
                        .background(if (rightDone) Pal.ink else Pal.ink08),
                )
            } else {
                Spacer(Modifier.weight(0.5f))
            }
        }
    }
}

/**
 * Draws one row of the order timeline: a marker with a connecting line, then the title,
 * time, content and operator of the node, and a click handler for the whole row.
 */
@Composable
private fun TimelineRow(
    node: DOrderDetailViewModel.TimelineNode,
    isLatest: Boolean,
    isLast: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClickLabel = node.title, role = Role.Button) { onClick() },
        verticalAlignment = Alignment.Top,
    ) {
        // Rail with connecting line.
        Column(
            modifier = Modifier.width(rpx(40)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The latest node gets a larger, solid marker, and the others are faded.
            Box(
                modifier = Modifier
                    .padding(top = rpx(12))
                    .size(if (isLatest) rpx(20) else rpx(16))
                    .clip(CircleShape)
                    .background(if (isLatest) Pal.ink else Pal.ink.copy(alpha = 0.18f)),
            )
            // The connector has a fixed height below the marker and is left out on the last row.
            if (!isLast) {
                Box(
                    modifier = Modifier
                        .padding(top = rpx(6))
                        .width(rpx(2))
                        .height(rpx(46))
                        .background(Pal.ink.copy(alpha = 0.12f)),
                )
            }
        }

        Column(
            modifier = Modifier
                .weight(1f)
                .padding(bottom = rpx(14)),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = node.title,
                    modifier = Modifier.weight(1f),
                    color = if (isLatest) Pal.ink else Pal.ink.copy(alpha = 0.82f),
                    fontSize = rpxText(28),
                    fontWeight = if (isLatest) FontWeight.SemiBold else FontWeight.Normal,
                )
                Text(
                    text = node.time,
                    color = Pal.ink.copy(alpha = 0.4f),
                    fontSize = rpxText(22),
                )
            }
            if (node.content.isNotBlank()) {
                Text(
                    text = node.content,
                    modifier = Modifier.padding(top = rpx(6)),
                    color = Pal.ink.copy(alpha = 0.6f),
                    fontSize = rpxText(24),
                    lineHeight = rpxText(36f),
                )
            }
            if (node.operator.isNotBlank()) {
                Text(
                    text = node.operator,
                    modifier = Modifier.padding(top = rpx(4)),
                    color = Pal.ink35,
                    fontSize = rpxText(22),
                )
            }
        }
    }
}

// ---- 详情行 ----

@Composable
private fun DetailRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(top = rpx(14)), verticalAlignment = Alignment.Top) {
        Text(label, Modifier.width(rpx(160)), color = Pal.ink45, fontSize = rpxText(26), lineHeight = rpxText(39f))
        // Blank values show as a dash, so the row keeps its height.
        Text(value.ifBlank { "-" }, Modifier.weight(1f), color = Pal.ink, fontSize = rpxText(26), lineHeight = rpxText(39f))
    }
}

@Composable
private fun ContactRow(label: String, value: String, actionText: String, onAction: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(top = rpx(14)), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.width(rpx(160)), color = Pal.ink45, fontSize = rpxText(26))
        Text(value.ifBlank { "-" }, Modifier.weight(1f), color = Pal.ink, fontSize = rpxText(26))
        // The action link needs both a value and an action text; either one blank hides it.
        if (value.isNotBlank() && actionText.isNotBlank()) {
            Spacer(Modifier.width(rpx(12)))
            ActionLink(actionText, onAction)
        }
    }
}

@Composable
private fun ActionLink(text: String, onClick: () -> Unit) {
    // Appends › to the text, and the button role tells accessibility services it is actionable.
    Text(
        "$text ›",
        Modifier.clickable(role = Role.Button) { onClick() }.padding(horizontal = rpx(8), vertical = rpx(4)),
        color = Pal.teal,
        fontSize = rpxText(24),
    )
}

@Composable
private fun LocTip(text: String, color: Color) {
    Text(text, Modifier.padding(top = rpx(14)), color = color, fontSize = rpxText(24))
}

@Composable
private fun PgTag(s: String) {
  Box(Modifier.background(Pal.ink06, RoundedCornerShape(999.rpx)).padding(horizontal = 16.rpx, vertical = 4.rpx)) {
    Text(s, fontSize = 22.rpxText, color = Pal.ink65)
  }
}

@Composable
private fun StarRow(score: Int, size: TextUnit) {
  Row {
    // Always five stars, of which the first score are amber. Example: score 3 gives three amber
    // and two grey; a score above five fills all of them, and zero or below fills none.
    repeat(5) { i -> Text("★", fontSize = size, color = if (i < score) Pal.amber else Pal.ink14, modifier = Modifier.padding(end = 2.rpx)) }
  }
}

@Composable
private fun FieldRow(label: String, value: String, placeholder: String, keyboardType: KeyboardType, onValueChange: (String) -> Unit) {
  Row(Modifier.fillMaxWidth().padding(top = 16.rpx), verticalAlignment = Alignment.CenterVertically) {
    Text(label, fontSize = 26.rpxText, color = Pal.ink45, modifier = Modifier.width(160.rpx))
    Box(Modifier.weight(1f)) {
      // The placeholder is drawn under the single-line field while the value is empty.
      if (value.isEmpty()) Text(placeholder, fontSize = 26.rpxText, color = Pal.ink30)
      BasicTextField(value = value, onValueChange = onValueChange, textStyle = TextStyle(fontSize = 26.rpxText, color = Pal.ink),
        singleLine = true, modifier = Modifier.fillMaxWidth(), cursorBrush = SolidColor(Pal.ink),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType))
    }
  }
}

@Composable
private fun ReviewExpandItem(row: DOrderDetailViewModel.ReviewDisplay, onPreview: (String) -> Unit) {
    // Each level adds 24 rpx of start padding, e.g. level 2 starts 48 rpx in and level 0 is flush.
    Column(
        // Nested reviews are indented by their level.
        modifier = Modifier.fillMaxWidth()
            .padding(start = rpx(24) * row.level, top = rpx(20)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text(text = row.targetLabel, color = Pal.ink, fontSize = rpxText(26), fontWeight = FontWeight.SemiBold)
            if (row.targetName.isNotBlank()) {
                Spacer(Modifier.width(rpx(12)))
                Text(text = row.targetName, color = Pal.ink45, fontSize = rpxText(24))
            }
            Spacer(Modifier.weight(1f))
            StarRow(row.stars, rpxText(22))
        }
        // One star row per rated dimension.
        row.dims.forEach { (label, v) ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = rpx(10)),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = label, color = Pal.ink45, fontSize = rpxText(24))
                Spacer(Modifier.weight(1f))
                StarRow(v, rpxText(20))
            }
        }
        if (row.content.isNotBlank()) {
            Text(
                text = row.content, color = Pal.ink68, fontSize = rpxText(24), lineHeight = rpxText(38f),
                modifier = Modifier.padding(top = rpx(10))
            )
        }
        // Image thumbnails sit in one row, and tapping one passes its URL to onPreview.
        if (row.images.isNotEmpty()) {
            Row(
                modifier = Modifier.padding(top = rpx(10)),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
            ) {
                row.images.forEach { url ->
                    RemoteImage(
                        url, rpx(140), Modifier.padding(end = rpx(12)).clickable { onPreview(url) }
                    )
                }
            }
        }
        // 商家回复 rendered as a sub-block under the customer content.
        if (row.reply.isNotBlank()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = rpx(10))
                    .background(Pal.ink02, RoundedCornerShape(rpx(12)))
                    .padding(horizontal = rpx(20), vertical = rpx(16)),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
            ) {
                Text(text = "商家回复", color = Pal.ink45, fontSize = rpxText(22))
                Spacer(Modifier.height(rpx(6)))
                Text(text = row.reply, color = Pal.ink68, fontSize = rpxText(24))
            }
        }
    }
}

// ── 字段/动作 helper ────────────────────

private fun dial(context: Context, phone: String) {
  // Blank numbers are reported with a toast and never reach the dialer.
  if (phone.isBlank()) { AppNote("暂无联系电话"); return }
  // ACTION_DIAL only opens the dialer with the number filled in and places no call. startActivity
  // throws when no activity handles the intent, which is caught here and reported with a toast.
  runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) }
    .onFailure { AppNote("无法打开拨号界面") }
}

// 复制文本到剪贴板,成功后按调用方给的文本 toast。
fun copyText(context: Context, text: String, toast: String) {
  // Blank text is refused with a toast, while a missing clipboard service returns without any
  // message.
  if (text.isBlank()) { AppNote("暂无可复制内容"); return }
  val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
  cm.setPrimaryClip(ClipData.newPlainText("pritarel", text))
  // The success toast is the caller's text, e.g. 妆造店客服微信已复制 from the services card.
  AppNote(toast)
}

private fun navToJsonLocation(loc: JsonElement, fallbackName: String) {
  // Only a JSON object carries fields, and the name falls back to fallbackName when blank.
  val o = loc as? JsonObject
  val name = o.fieldOrNull("name").asStringOrEmpty().ifBlank { fallbackName }
  val lat = o.fieldOrNull("lat")
  val lng = o.fieldOrNull("lng")
  // Both coordinates must be present and not JSON null before navigating; otherwise a toast says
  // there are no coordinates.
  if (lat == null || lat is JsonNull || lng == null || lng is JsonNull) {
    AppNote("该地点无坐标，无法导航")
    return
  }
  // Uses the global navigator from ServiceLocator, because the callers of this helper do not pass
  // one.
  ServiceLocator.navigator.push(Route.LocationPreview(name, lat.asDoubleOrZero(), lng.asDoubleOrZero()))
}

/**
 * Short alias for AppEvents.toast, used by the helpers in this file.
 */
private fun AppNote(msg: String) = AppEvents.toast(msg)

// ── 可收合 section 标题 ─────────────────────────
/**
 * 可收合段标题:全宽可点切换 open,左侧 InnerTitle,右侧 ▲/▼ 收合指示。
 */
@Composable
private fun CollapsibleHeader(title: String, open: Boolean, onToggle: () -> Unit) {
  // The whole row is the click target and is at least 48 dp tall. It carries an action label and a
  // state description, so accessibility services announce both the action and whether the section
  // is expanded or collapsed.
  Row(
    Modifier
      .fillMaxWidth()
      .clickable(
        onClickLabel = if (open) "收起$title" else "展开$title",
        role = Role.Button,
        onClick = remember(onToggle) { { onToggle() } },
      )
      .heightIn(min = 48.dp)
      .semantics { stateDescription = if (open) "已展开" else "已收起" }
      .padding(bottom = rpx(8)),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    InnerTitle(title)
    Text(if (open) "▲" else "▼", color = Pal.ink30, fontSize = rpxText(24))
  }
}

/**
 * Fallback titles for when no notice title is available. Any other step, blank included, gets the
 * generic 服务确认书.
 */
private fun confirmTitleOf(step: String): String = when (step) {
  "confirm_makeup" -> "化妆完成确认书"
  "confirm_select" -> "选片完成确认书"
  "confirm_retouch" -> "精修确认书"
  "confirm_complete" -> "拍摄完成确认书"
  else -> "服务确认书"
}

// Setters that write new values into the screen's Compose state holders.

private fun setSelectedText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setNoteText(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Used by clearPhotos to close the gallery.
 */
private fun setPhotoList(state: MutableState<List<DeliveryPhoto>>, list: List<DeliveryPhoto>) {
    state.value = list
}

/**
 * Receives each keystroke of the signer name field in the signing sheet.
 */
private fun setInputText(state: MutableState<String>, s: String) {
    state.value = s
}
