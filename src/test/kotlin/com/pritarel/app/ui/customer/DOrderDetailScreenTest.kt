/*
 * Compose UI tests of the order detail screen over BackendRule. They check the timeline of order
 * 1002, paging, saving and copying the photos of 1007, and signing the retouch confirmation that
 * leads to the review route. Each test logs in, pushes the detail route so the screen gets a real
 * entry uid, and waits for the order number before interacting.
 */
package com.pritarel.app.ui.customer

import android.content.ClipboardManager
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.nav.Route
import com.pritarel.testing.BackendRule
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The order detail screen opened for seeded orders, against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class DOrderDetailScreenTest {
    /**
     * Order 0 makes the backend rule wrap the compose rule, so the backend is up before the
     * activity starts.
     */
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun showsTheOrderStatusAndItsTimeline() {
        open(1002)
        compose.onNodeWithText("待拍摄").assertExists()
        compose.onNodeWithText("订单动态").assertExists()
        compose.onNodeWithText("指派摄影师").assertExists()
        compose.onNodeWithText("已派单给摄影师阿哲").assertExists()
        compose.onNodeWithText("提交订单").assertExists()
    }

    @Test
    fun pagesSavesAndCopiesTheDeliveredPhotos() {
        open(1007)
        // Order 1007 opens the signing sheet on load; this test cancels it to reach the photos.
        waitFor("确认签署")
        compose.onNodeWithText("取消").performClick()
        // Scrolls first because the thumbnail may be below the visible part of the list.
        compose.onNodeWithContentDescription("底片，第 1 张，共 2 张").performScrollTo().performClick()
        waitFor("底片 · 1/2")
        compose.onNodeWithText("下一张").performClick()
        waitFor("底片 · 2/2")
        val file = ByteArrayOutputStream()
        // Gives Robolectric's resolver an output stream for this media Uri, the one the gallery
        // insert is expected to return, so the save has somewhere to write.
        shadowOf(compose.activity.contentResolver).registerOutputStream(Uri.parse("content://media/external/images/media/1"), file)
        compose.onNodeWithText("保存当前原图").performClick()
        // Polls for the toast because it is sent only after the save finishes.
        assertEquals("已保存 1 张到相册", awaitToast { it.startsWith("已保存") })
        compose.onNodeWithText("关闭").performClick()

        compose.onNodeWithText("复制链接").performScrollTo().performClick()
        // The !! operators fail the test if nothing was copied.
        val clip = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("https://pan.example.com/s/pritarel-1007", clip.getItemAt(0).text.toString())
    }

    @Test
    fun signsTheRetouchInTheSheetThenTheReviewPromptLeadsToReview() {
        open(1007)
        waitFor("确认签署")
        // The sheet's only text field takes the signer's name.
        compose.onNode(hasSetTextAction()).performTextInput("林小满")
        // A horizontal swipe across the pad draws a stroke, so the signature is not empty.
        compose.onNodeWithText("请在此处手写签名").performScrollTo().performTouchInput { swipe(center - Offset(80f, 0f), center + Offset(80f, 0f)) }
        compose.onNodeWithText("确认签署").performClick()
        waitFor("欢迎评价光屿摄影")
        compose.onNode(hasText("去评价") and hasAnyAncestor(isDialog())).performClick()
        // Tapping the dialog button must push DReview for this same order.
        assertEquals(Route.DReview(1007), ServiceLocator.navigator.currentEntry.route)
    }

    private fun open(id: Long) {
        backend.login()
        ServiceLocator.navigator.push(Route.DOrderDetail(id))
        // The uid of the entry just pushed, so the screen binds to that stack entry.
        val uid = ServiceLocator.navigator.currentEntry.uid
        compose.setContent { DOrderDetailScreen(uid, id) }
        // The "订单号：" prefix appears only after the details have loaded.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("订单号：", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun awaitToast(match: (String) -> Boolean): String {
        // Up to 200 rounds of waiting for idle, a 10 ms wait for a matching toast and a 40 ms
        // sleep, about 10 seconds in all.
        repeat(200) {
            compose.waitForIdle()
            // The non-local return ends awaitToast with the matching text.
            runBlocking { withTimeoutOrNull(10) { AppEvents.toasts.first(match) } }?.let { return it }
            Thread.sleep(40)
        }
        // Fails the test when no matching toast arrives in time.
        error("no toast")
    }

    /**
     * Waits up to 10 seconds for a node whose text equals the argument.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
}
