/*
 * Drives the customer's own-page view models (home, profile edit, addresses, review, my reviews,
 * after-sales) against the in-process backend that BackendRule starts, and each test logs in
 * first. A test calls a view model's load or action, then uses until to spin the main looper until
 * the state settles. It then checks the state, or reads the result back through ServiceLocator's
 * APIs, the navigator, the session or AppEvents. The last test shows that the client-side checks
 * refuse bad input and leave the server's data as the seed had it.
 */
package com.pritarel.app.ui.customer.own

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.core.asStringOrEmpty
import com.pritarel.app.core.fieldOrNull
import com.pritarel.app.data.model.ReviewTargetPayload
import com.pritarel.app.data.remote.ApiClient
import com.pritarel.app.ui.customer.DAddressesViewModel
import com.pritarel.app.ui.customer.DAfterSalesViewModel
import com.pritarel.app.ui.customer.DHomeViewModel
import com.pritarel.app.ui.customer.DMyReviewsViewModel
import com.pritarel.app.ui.customer.DProfileEditViewModel
import com.pritarel.app.ui.customer.DReviewViewModel
import com.pritarel.app.ui.customer.handleCameraResult
import com.pritarel.app.ui.customer.handleGalleryResult
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.util.Format
import com.pritarel.testing.BackendRule
import com.pritarel.testing.runMainUntil
import com.pritarel.testing.toasts
import java.io.File
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds: view models resume there after their IO calls. */
internal fun until(done: () -> Boolean) = runMainUntil(60_000, done = done)

@RunWith(RobolectricTestRunner::class)
class MyPagesViewModelTest {
    @get:Rule val backend = BackendRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    // A getter, so ServiceLocator.customerApi is read at each use and not when JUnit builds the
    // test instance, which happens before BackendRule.before runs.
    private val customer get() = ServiceLocator.customerApi
    // Fixed image bytes; the review test writes them to a cache file that both the camera handler
    // and the gallery handler then read.
    private val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGO4tqAHK2IYWhIASDaAgYzb3+cAAAAASUVORK5CYII=")

    @Test
    fun homeListsOrdersAtOnceFromLastGoodAndFollowsChangesNoticesAndUnread() {
        backend.login()
        // Granted up front because the end of this test expects a posted notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val vm = DHomeViewModel().apply { refresh() }
        // Waits on both the refreshing flag and the HTTP client's running-call count, so a request
        // still in flight after refreshing clears has also finished before the order is checked.
        until { !vm.state.value.refreshing && ApiClient.http.dispatcher.runningCallsCount() == 0 }
        // ongoing first (newest first), then awaiting payment, completed last
        assertEquals(listOf(1008L, 1006, 1003, 1002, 1004, 1007, 1001, 1005), vm.state.value.orders.map { it.id })
        // A fresh DHomeViewModel, with no refresh called, must already hold the same list.
        assertEquals(vm.state.value.orders, DHomeViewModel().state.value.orders)

        // a review completes 1004: the list follows ordersChanged, the next poll brings the to-do and the unread rise
        runBlocking { customer.submitReview(1004, listOf(ReviewTargetPayload("B", 5))) }
        // Backend.submitReview moves 1004 from pending_review to completed and stores an unread
        // notice, so the test waits until the view model shows the new status.
        until { vm.state.value.orders.any { it.id == 1004L && it.status == "completed" } }
        // Moves the looper's clock 30 seconds forward, so work posted with a delay of up to that
        // long runs now instead of after real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        var hit: AppEvents.TodoHit? = null
        until { hit = runBlocking { withTimeoutOrNull(20) { AppEvents.todoArrived.first() } }; hit != null }
        // These fields match the notice that Backend.notice stored for order 1004 when the review
        // completed it.
        assertEquals(AppEvents.TodoHit(1004, "订单已完成", "感谢您的评价"), hit)
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
        until { notes.allNotifications.isNotEmpty() }
        assertEquals("新的消息", notes.allNotifications.last().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun profileLoadsAndSavesThenMeRefreshesTheSession() {
        backend.login()
        ServiceLocator.navigator.push(Route.DProfileEdit)
        val vm = DProfileEditViewModel().apply { load() }
        until { !vm.state.value.loading }
        assertEquals("林小满" to "喜欢汉服和胶片感", vm.state.value.name to vm.state.value.intro)

        // The name is padded with spaces and is expected back trimmed; Backend.updateProfile trims
        // it before storing.
        vm.onName(" 小满 "); vm.onAvatar("/uploads/photo-1.png"); vm.onIntro("爱拍照"); vm.save()
        // Leaving DProfileEdit is the sign that the save finished; the route was pushed at the
        // start so there is an entry to leave.
        until { ServiceLocator.navigator.currentEntry.route != Route.DProfileEdit }
        // Read from the session rather than from the view model, to show that the save refreshed
        // the session's profile.
        val profile = ServiceLocator.session.state.value.profile
        assertEquals("小满", profile.fieldOrNull("name").asStringOrEmpty())
        assertEquals("/uploads/photo-1.png", profile.fieldOrNull("avatar").asStringOrEmpty())
    }

    @Test
    fun addressesListAddAndDelete() {
        backend.login()
        val vm = DAddressesViewModel().apply { load() }
        until { !vm.state.value.loading }
        // The seed customer starts with one address.
        assertEquals(1, vm.state.value.list.size)

        vm.openAdd(); vm.onFormName("林妈妈"); vm.onFormPhone("13900001111"); vm.onFormDetail("文一路 1 号"); vm.save()
        until { !vm.state.value.showAdd }
        // Backend.addAddress appends to the table, so the seed address stays first.
        assertEquals(listOf("林小满", "林妈妈"), vm.state.value.list.map { it.name })

        vm.delete(vm.state.value.list[0].id)
        // deletingId back at 0 marks that no delete is pending any more.
        until { vm.state.value.deletingId == 0L }
        assertEquals("林妈妈", vm.state.value.list.single().name)
    }

    @Test
    fun reviewTargetsPhotosAndSubmitBackToTheOrder() {
        backend.login()
        val vm = DReviewViewModel().apply { load(1004) }
        until { !vm.state.value.loading }
        // Order as Backend.targets builds it: photography store (B), makeup store (A),
        // photographer (C).
        assertEquals(listOf("光屿摄影", "青禾妆造·滨江店", "阿哲"), vm.state.value.targets.map { it.targetName })

        vm.pickStar(0, 5); vm.pickSub(0, "shootQuality", 4); vm.setContent(0, "很满意")
        val photo = Uri.fromFile(File(app.cacheDir, "shot.png").apply { writeBytes(png) })
        // Both handlers suspend; each adds the same photo to target 0, so two images are expected,
        // each as a JPEG data URI.
        runBlocking { handleCameraResult(vm, 0, app, photo); handleGalleryResult(vm, 0, listOf(photo), app) }
        assertTrue(vm.state.value.targets[0].images.size == 2 && vm.state.value.targets[0].images.all { it.startsWith("data:image/jpeg;base64,") })

        vm.submit(1004) { ServiceLocator.navigator.replace(Route.DOrderDetail(1004)) }
        until { ServiceLocator.navigator.currentEntry.route == Route.DOrderDetail(1004) }
        // Picks this order's review out of all the customer's reviews; only target 0 was rated, so
        // there is exactly one.
        val review = runBlocking { customer.myReviews() }.list.single { it.order?.id == 1004L }
        assertEquals("B" to 5, review.targetType to review.stars)
        // Backend.saveDataUri stored each data URI as a file and replaced it with its /uploads/
        // URL.
        assertTrue(review.images.size == 2 && review.images.all { it.startsWith("/uploads/") })
    }

    @Test
    fun myReviewsExpandEachReview() {
        backend.login()
        val vm = DMyReviewsViewModel().apply { load() }
        until { !vm.state.value.refreshing }
        val row = vm.state.value.reviews.single()
        // The seed holds one review, so the count is 1 before any submit.
        assertEquals(1, vm.state.value.count)
        assertEquals("光屿摄影", row.targetLabel)
        // Sub-score keys appear as their labels, each with its score, in this order.
        assertEquals(listOf("拍摄质量" to 5, "修图效果" to 5, "店铺环境" to 4), row.dims)
        assertEquals("光屿摄影 · 室内写真 · " + Format.shootTimeText("2025-05-01 14:00"), row.orderText)
        assertEquals("谢谢喜欢，欢迎再来", row.reply)
    }

    @Test
    fun afterSalesRefundableOrdersAndApplying() {
        backend.login()
        val vm = DAfterSalesViewModel().apply { load() }
        until { !vm.state.value.refreshing }
        // Backend.applyRefund accepts only orders in pending_dispatch or pending_shoot, and these
        // two are expected in this order.
        assertEquals(listOf(1008L, 1002), vm.state.value.eligibleOrders.map { it.id })

        // Applies for 1002 (index 1) with a padded reason; Backend.applyRefund trims the reason
        // before storing it.
        vm.openApply(vm.state.value.eligibleOrders[1]); vm.setReason(" 时间冲突 "); vm.submitApply()
        until { vm.state.value.refunds.isNotEmpty() && !vm.state.value.refreshing }
        assertEquals("时间冲突" to "pending", vm.state.value.refunds.single().let { it.reason to it.status })
        // 1002 leaves the eligible list once it has a refund, which matches Backend refusing a
        // second refund for the same order.
        assertTrue(vm.state.value.eligibleOrders.map { it.id } == listOf(1008L) && vm.state.value.applyingOrder == null)
    }

    @Test
    fun checksRefuseBadInputWithoutCallingTheBackend() {
        backend.login()
        // The result is discarded, which empties the toast queue so the later list holds only this
        // test's messages.
        toasts()
        DProfileEditViewModel().apply { onName("  "); save() }
        val addresses = DAddressesViewModel()
        // The phone and detail are valid, so only the empty name is refused.
        addresses.apply { onFormName(""); onFormPhone("13900001111"); onFormDetail("文一路"); save() }
        // A ten-digit phone is refused even though the name is now filled.
        addresses.apply { onFormName("林妈妈"); onFormPhone("1390000111"); save() }
        // Order 1002 is fetched straight from the API to give openApply a real order; the reason
        // is blank.
        DAfterSalesViewModel().apply { openApply(runBlocking { ServiceLocator.ordersApi.detail(1002) }.order); setReason("  "); submitApply() }
        val review = DReviewViewModel().apply { load(1004) }
        until { !review.state.value.loading }
        // The callback throws, so reaching it would fail the test; no star was picked.
        review.submit(1004) { error("submitted") }
        // One toast per refused action, in the order the actions ran.
        assertEquals(listOf("请填写姓名", "请填写收货人姓名", "请填写正确的手机号", "请填写退款原因", "请至少为一个对象评分"), toasts())

        // No refund was stored and the seed's single address is still the only one, so none of the
        // refused actions changed the server's data.
        assertTrue(runBlocking { customer.refunds().list.isEmpty() && customer.addresses().list.size == 1 })
        assertEquals("林小满", runBlocking { customer.dProfile() }.profile.name)
    }
}
