/*
 * Covers customer ordering: a B-store page and its packages, ordering a store package through the
 * compose form, a self-service order built from uploaded screenshots, and resubmitting a rejected
 * self order. The backend rule is order 0 and so wraps the compose rule, which means the backend
 * is set up before the activity starts. View models and screens post their results to the main
 * thread, so each step waits with awaitMain. toastOf clears queued toasts and returns the first
 * one the action raises. New orders are checked by reading them back through order(), which asks
 * the orders API directly.
 */
package com.pritarel.app.ui.customer

import android.content.Context
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.DStoreInfo
import com.pritarel.app.ui.nav.Route
import com.pritarel.testing.BackendRule
import com.pritarel.testing.toasts
import java.io.File
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrderingTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so ServiceLocator.navigator is read at each use rather than once when the test
     * instance is built.
     */
    private val nav get() = ServiceLocator.navigator
    private fun order(id: Long) = runBlocking { ServiceLocator.ordersApi.detail(id).order }

    @Test
    fun storeBPageLoadsTheStoreAndItsPackages() {
        val vm = DStoreBViewModel()
        // Store 21 loads with packages 401 and 402. Store 99 below is unknown, so its page shows
        // the server's message in loadError.
        vm.load(21)
        awaitMain { !vm.state.value.loading }
        assertEquals("光屿摄影", vm.state.value.store?.name)
        assertEquals(listOf(401L, 402L), vm.state.value.packages.map { it.id })
        // Refused: a store that doesn't exist shows the server's message.
        val missing = DStoreBViewModel()
        missing.load(99)
        awaitMain { !missing.state.value.loading }
        assertEquals("门店不存在", missing.state.value.loadError)
    }

    @Test
    fun storeOrderChecksTheFormThenOpensTheNewOrder() {
        backend.login()
        // Fills DStoreHomeViewModel.lastStoreQr with store 11's QR result, as a scan would, before
        // the order screen opens.
        DStoreHomeViewModel.lastStoreQr = runBlocking { ServiceLocator.customerApi.storeQr("qr-a11") }
        nav.push(Route.DStoreOrder(storeAId = 11, storeAPackageId = 101))
        val entry = nav.currentEntry
        compose.setContent { DStoreOrderScreen(entry.uid, 11, 101) }
        val submit = compose.onNodeWithText("提交订单（线下付款）").performScrollTo()
        // Submitting an empty form is refused with the name toast, and the navigator stays on the
        // same entry.
        assertEquals("请填写您的姓名", toastOf { submit.performClick() })
        assertEquals(entry, nav.currentEntry)

        // The first text field takes the name and the second the backup phone, in the order they
        // appear on the form.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("林小满")
        fields[1].performTextInput("13900002222")
        submit.performScrollTo().performClick()
        awaitMain { nav.currentEntry.route is Route.DOrderDetail }
        // A successful submit navigates to the new order's detail page. Its id is read from that
        // route.
        val created = order((nav.currentEntry.route as Route.DOrderDetail).id)
        assertEquals("pending_payment", created.status)
        assertEquals("13900002222", created.customerBackupPhone)
        assertTrue(created.shootLocations.toString().contains("西湖·断桥"))
    }

    @Test
    fun selfOrderLoadsTheStoreTakesTheShotsAndIsSubmitted() {
        backend.login()
        val vm = DSelfOrderViewModel(11, 0, "qr-a11")
        vm.onShow(false) {}
        awaitMain { vm.state.value.store != null }
        assertEquals(listOf(201L, 202L), vm.state.value.packages.map { it.id })
        // Refused: an empty image. Its slot is free again for the next pick.
        toasts()
        vm.setPickingKind("account")
        // A zero-byte image is refused with 图片为空 ('image is empty'), and its slot leaves
        // processingShots so it can be picked again.
        vm.onPickedImage(app, Uri.fromFile(File(app.cacheDir, "empty.png").apply { writeBytes(ByteArray(0)) }))
        awaitMain { vm.state.value.processingShots.isEmpty() }
        assertEquals(listOf("图片为空"), toasts())
        val shot = Uri.fromFile(File(app.cacheDir, "shot.png").apply { writeBytes(byteArrayOf(1, 2, 3)) })
        // Fills both shot slots, account and verify_code, with the same three-byte image. Each
        // wait ends when that slot is marked filled.
        for (kind in listOf("account", "verify_code")) {
            vm.setPickingKind(kind)
            vm.onPickedImage(app, shot)
            awaitMain { vm.state.value.shots.first { it.kind == kind }.filled }
        }
        // The replacement recognises no screenshot: the package is chosen by hand.
        awaitMain { vm.state.value.aiFailed && !vm.state.value.recognizing }
        vm.pickPackage(vm.state.value.packages.first())
        // The backup-phone pattern is hidden text (empty): only an empty backup phone passes it.
        vm.onBackupPhone("")
        vm.onName(" ")
        // A blank name is refused before submit calls back. The error(...) callback would throw if
        // it ran.
        assertEquals("请填写您的姓名", toastOf { vm.submit { error("submitted") } })

        vm.onName("林小满")
        var opened = 0L
        // submit hands the new order's id to the callback. That order is stored as pending_verify
        // with the chosen package.
        vm.submit { opened = it }
        awaitMain { opened != 0L }
        val created = order(opened)
        assertEquals("pending_verify", created.status)
        assertEquals("团购·汉服妆造体验", created.packageName)
    }

    @Test
    fun aRejectedSelfOrderIsResubmittedForVerification() {
        backend.login()
        // Opening with order 1006 puts the view model in edit mode for that order.
        val vm = DSelfOrderViewModel(0, 1006)
        vm.onShow(false) {}
        awaitMain { !vm.state.value.loading }
        assertEquals("edit", vm.state.value.mode)
        // The edit load's date pattern and trim characters are hidden text (empty), so the form is
        // filled here as that load would leave it.
        vm._state.update {
            it.copy(loadError = "", store = DStoreInfo(11, "青禾妆造·滨江店"), customerName = "林小满", customerBackupPhone = "",
                shots = it.shots.map { s -> s.copy(url = "/uploads/photo-4.png", filled = true) })
        }
        var opened = 0L
        vm.submit { opened = it }
        awaitMain { opened != 0L }
        // Resubmitting keeps the same order id. verifyStatus returns to pending and the reject
        // reason is cleared.
        assertEquals(1006L, opened)
        val resubmitted = order(1006)
        assertEquals("pending", resubmitted.verifyStatus)
        assertEquals("", resubmitted.verifyRejectReason)
    }
}
