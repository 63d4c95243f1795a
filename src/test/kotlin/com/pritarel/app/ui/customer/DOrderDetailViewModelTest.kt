/*
 * Drives DOrderDetailViewModel through loading, automatic refresh, contact saving, location and
 * shoot-time requests, confirmation signing, reviews, photo saving and entering a store, all
 * against the backend that BackendRule provides. The view model's calls return at once and their
 * results reach the state later on the main thread. So each step pumps the main looper with settle
 * until the state shows the expected change. Stored results are then read straight from the API
 * through detail or customerApi, so the checks do not depend on the view model's copy. Each test
 * logs in and drains old toasts first, so toast checks see only toasts the test itself caused.
 */
package com.pritarel.app.ui.customer

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.StoreAInfo
import com.pritarel.app.ui.mappicker.LocationPick
import com.pritarel.app.ui.mappicker.MapPickHub
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.util.Format
import com.pritarel.testing.BackendRule
import com.pritarel.testing.runMainUntil
import com.pritarel.testing.toasts
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Order detail jobs through the view model against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class DOrderDetailViewModelTest {
    @get:Rule val backend = BackendRule()

    @Before
    fun logIn() {
        backend.login()
        // Called only to empty the toast queue. A later toasts() then returns only what the test
        // raised, as the empty list expected after the refused save shows.
        toasts()
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun loadsOrderPackageAndTimelineThenRefreshesOnItsOwn() = runTest {
        val vm = DOrderDetailViewModel()
        // The refresh loop runs in the runTest scope, so its waits follow virtual time and
        // advanceTimeBy below controls when it reloads.
        val refresh = launch { autoRefreshOrder(vm, 1002) }
        // Runs the loop's first step, its initial load, before waiting for the order to appear.
        runCurrent()
        settle { vm.state.value.order != null }
        with(vm.state.value) {
            assertEquals("pending_shoot", order?.status)
            assertEquals(listOf("西湖·断桥", "湘湖"), pkgLocations.map { it.name })
            assertEquals(listOf("指派摄影师", "提交订单"), timeline.map { it.title })
        }
        // The contact is changed behind the view model's back. Only a periodic reload can bring
        // changed_elsewhere into the state.
        ServiceLocator.customerApi.saveContact(1002, "changed_elsewhere", "")
        // Moves virtual time just past 20 seconds, so the loop reloads at least once.
        advanceTimeBy(20_001)
        settle { vm.state.value.contactWechat == "changed_elsewhere" }
        // runTest waits for its child coroutines before it finishes. Left running, this endless
        // loop would keep the test from ending.
        refresh.cancel()

        // The backend has no order 9999. The load reports the server's message, 订单不存在 ('order does
        // not exist'), in loadError.
        vm.load(9999)
        settle { vm.state.value.loadError.isNotEmpty() }
        assertEquals("订单不存在", vm.state.value.loadError)
    }

    @Test
    fun savesContactKeepingElevenDigitsAndKeepsTheOldOneWhenRefused() {
        val vm = loaded(1002)
        vm.setContactWechat("xm_2025")
        // Fifteen digits go in, and the saved backup phone is the first eleven: 13900002222.
        vm.setContactBackupPhone("139000022223333")
        vm.saveContact(1002)
        settle { vm.state.value.order?.customerWechat == "xm_2025" }
        assertEquals("13900002222", vm.state.value.order?.customerBackupPhone)
        assertEquals(listOf("已保存"), toasts())

        // A five-digit phone is refused. savingContact returns to false, the stored phone keeps
        // its earlier value and no toast appears.
        vm.setContactBackupPhone("12345")
        vm.saveContact(1002)
        settle { !vm.state.value.savingContact }
        assertEquals("13900002222", detail(1002).customerBackupPhone)
        assertEquals(emptyList<String>(), toasts())
    }

    @Test
    fun appliesForAPackageLocationOnlyOnceOneIsPicked() {
        val vm = loaded(1002)
        assertTrue(vm.state.value.canApplyLocation)
        vm.openLocApply()
        // With no location picked, the submit stops before any request, with a toast asking the
        // customer to choose one.
        vm.submitLocApply(1002)
        assertEquals(listOf("请选择要更换的地点"), toasts())

        // Index 1 of pkgLocations, loaded as [西湖·断桥, 湘湖], is 湘湖. That is the name the backend must
        // store as the request.
        vm.pickLocApply(1)
        vm.setLocApplyReason("想去湖边")
        vm.submitLocApply(1002)
        settle { vm.state.value.locationChangeStatus == "pending" }
        assertFalse(vm.state.value.showLocApply)
        assertEquals("湘湖", runBlocking { ServiceLocator.customerApi.locationChange(1002, true) }.request?.name)
    }

    @Test
    fun appliesForAPlacePickedOnTheMap() {
        val vm = loaded(1002)
        // Picking on the map pushes the location picker. MapPickHub.submit then hands the pick
        // back to the view model, which files it as the request.
        vm.pickLocApplyOnMap(1002)
        assertTrue(ServiceLocator.navigator.currentEntry.route is Route.LocationPicker)
        MapPickHub.submit(LocationPick("钱塘江边", "杭州市上城区之江路", 30.21, 120.15))
        settle { vm.state.value.locationChangeStatus == "pending" }
        assertEquals("钱塘江边", runBlocking { ServiceLocator.customerApi.locationChange(1002, true) }.request?.name)
    }

    @Test
    fun appointsASpecificShootTimeInsideItsWindow() {
        val vm = loaded(1002)
        vm.openShootAppt()
        vm.setShootApptMode("specific")
        // A date far outside the allowed window is refused at once, with a toast beginning 拍摄日期需在
        // ('the shoot date must be within').
        vm.setShootApptDate("2000-01-01")
        assertTrue(toasts().single().startsWith("拍摄日期需在"))

        // A time two hours ahead. Its first ten characters go to the date setter and its last five
        // to the clock, and the saved shootTime must equal the whole text.
        val time = Format.addHoursText(2)
        vm.setShootApptDate(time.take(10))
        vm.setShootApptClock(time.takeLast(5))
        vm.submitShootAppt(1002)
        settle { vm.state.value.order?.shootTime == time }
        assertFalse(vm.state.value.showShootAppt)
        // The timeline lists the newest event first.
        assertEquals("预约拍摄时间", vm.state.value.timeline.first().title)
    }

    @Test
    fun onceMakeupHasStartedTheAppointmentOpensBeforeTheMakeupConfirmation() {
        val vm = loaded(1008)
        // Order 1008 opens with the appointment dialog shown and no confirmation step open. The
        // makeup confirmation becomes the open step only after the appointment is submitted.
        assertTrue(vm.state.value.showShootAppt && vm.state.value.confirmStep.isEmpty())
        vm.submitShootAppt(1008)
        settle { vm.state.value.confirmStep == "confirm_makeup" }
        assertEquals("已提交，与摄影师商议", toasts().first())
        assertTrue(detail(1008).shootAppointedAt.isNotEmpty())

        sign(vm, "林小满")
        settle { vm.state.value.confirmations.any { it.step == "confirm_makeup" } }
        assertEquals("", vm.state.value.confirmStep)
    }

    @Test
    fun withdrawsOnlyATicketWaitingForVerification() {
        var popped = 0
        val active = loaded(1002)
        // Order 1002 is still active, so the withdrawal is refused. withdrawing stays false and
        // the callback never runs, leaving popped at 0.
        active.withdrawSelfTicket(1002) { popped++ }
        assertFalse(active.state.value.withdrawing)

        // Order 1006 is waiting for verification. Withdrawing it calls back once and the stored
        // status becomes cancelled.
        loaded(1006).withdrawSelfTicket(1006) { popped++ }
        settle { popped == 1 }
        assertEquals("cancelled", detail(1006).status)
    }

    @Test
    fun signsTheOpenConfirmationWithNameAndSignatureThenShowsTheSignedRow() {
        val vm = loaded(1003)
        settle { vm.state.value.confirmStep == "confirm_complete" && vm.state.value.notices.size == 3 }
        // An empty signer name sets confirmError and leaves confirm_complete open.
        sign(vm, "")
        assertEquals("请填写签署人姓名", vm.state.value.confirmError)
        assertEquals("confirm_complete", vm.state.value.confirmStep)

        sign(vm, "林小满")
        settle { vm.state.value.order?.status == "pending_select" }
        assertEquals("林小满", vm.state.value.confirmations.single { it.step == "confirm_complete" }.signerName)
        assertEquals("", vm.state.value.confirmStep)
        // Signing the completion step moves the order to pending_select without a review prompt.
        // Only the retouch signing below prompts one.
        assertNull(vm.state.value.reviewPromptType)
    }

    @Test
    fun signingTheRetouchPromptsToReviewThePhotoStore() {
        val vm = loaded(1007)
        settle { vm.state.value.confirmStep == "confirm_retouch" && vm.state.value.notices.isNotEmpty() }
        sign(vm, "林小满")
        settle { vm.state.value.reviewPromptType != null }
        // The prompt names the photo store: type B with the store name 光屿摄影.
        assertEquals("B" to "光屿摄影", vm.state.value.reviewPromptType to vm.state.value.reviewPromptName)
        assertEquals("pending_review", vm.state.value.order?.status)
        vm.dismissReviewPrompt()
        assertNull(vm.state.value.reviewPromptType)
    }

    @Test
    fun showsMyReviewsAndAddsOneFollowUp() {
        val vm = loaded(1005)
        with(vm.state.value) {
            assertEquals(true, openMap["myReviews"])
            assertEquals(listOf("摄影评价" to "光屿摄影"), visibleReviews.map { it.targetLabel to it.targetName })
            assertEquals("谢谢喜欢，欢迎再来", expandedReviews.single().reply)
        }
        // Blank text is refused with a toast asking for follow-up content. awaitToast is used
        // because the toast arrives asynchronously.
        vm.submitFollowUp(" ")
        assertEquals("请填写追评内容", awaitToast())

        vm.submitFollowUp("修图很用心")
        assertEquals("追评已提交", awaitToast())
        assertEquals("修图很用心", vm.state.value.followUpText)
        assertEquals("修图很用心", detail(1005).followUp)
    }

    @Test
    fun savesDeliveredPhotosThroughTheSaver() {
        val vm = loaded(1004)
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Robolectric's gallery inserts number 1, 2, …; their files are caught here.
        val files = (1..2).map { ByteArrayOutputStream() }
        files.forEachIndexed { i, out ->
            shadowOf(context.contentResolver).registerOutputStream(Uri.parse("content://media/external/images/media/${i + 1}"), out)
        }
        // Saves order 1004's 'negative' deliveries. savingDelivery turns true at once and back to
        // false when both images are written.
        vm.downloadDeliveries(context, vm.state.value.order!!, "negative")
        assertTrue(vm.state.value.savingDelivery)
        settle { !vm.state.value.savingDelivery }
        assertEquals("已保存 2 张到相册", awaitToast())
        // Each of the two gallery outputs received bytes.
        assertTrue(files.all { it.size() > 0 })
    }

    @Test
    fun enteringStoreASavesItsTokenAndSwitchesToTheStoreTab() {
        val vm = loaded(1002)
        // Pushes the order page so the check below can show that entering a store replaces the
        // whole stack with DStoreHome.
        ServiceLocator.navigator.push(Route.DOrderDetail(1002))
        // Store 999 yields no entry token. The method shows a toast and neither saves nor
        // navigates.
        runBlocking { vm.enterStoreA(StoreAInfo(id = 999)) }
        assertEquals("未获取到进店凭证，请稍后重试", toasts().single())

        // The order's own store gets token qr-a11. It is stored under dLastStoreToken in
        // DStoreHomeViewModel's preferences.
        runBlocking { vm.enterStoreA(vm.state.value.storeA!!) }
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences(DStoreHomeViewModel.PREFS, Context.MODE_PRIVATE)
        assertEquals("qr-a11", prefs.getString("dLastStoreToken", null))
        assertEquals(listOf(Route.DStoreHome), ServiceLocator.navigator.stack.value.map { it.route })
    }

    private fun loaded(id: Long) = DOrderDetailViewModel().also { vm ->
        vm.load(id)
        // Waits until the loaded order is the one asked for and no refresh is still running, so
        // tests start from a settled state.
        settle { vm.state.value.order?.id == id && !vm.state.value.refreshing }
    }

    private fun sign(vm: DOrderDetailViewModel, name: String) = runBlocking {
        val s = vm.state.value
        // Passes whichever confirmation step is currently open, and the loaded order's id, so
        // callers only choose the signer name.
        vm.submitConfirm(name, SIGNATURE, s.confirmStep, s.order!!.id)
    }

    /**
     * Reads the order straight from the orders API, bypassing the view model's cached state.
     */
    private fun detail(id: Long) = runBlocking { ServiceLocator.ordersApi.detail(id).order }

    private fun awaitToast(): String {
        var toast: String? = null
        // Each try waits up to 20 ms for one toast from AppEvents.toasts. Between failed tries,
        // settle turns the main looper so the pending request can finish and emit.
        settle { toast = runBlocking { withTimeoutOrNull(20) { AppEvents.toasts.first() } }; toast != null }
        return toast!!
    }

    private companion object {
        /**
         * The fixed signature value handed to submitConfirm in every sign call.
         */
        const val SIGNATURE = "data:image/png;base64,iVBORw0KGgo="

        /** Runs the main looper until [done] holds (requests run on IO, results land on the main thread). */
        fun settle(done: () -> Boolean) = runMainUntil(10_000, done = done)
    }
}
