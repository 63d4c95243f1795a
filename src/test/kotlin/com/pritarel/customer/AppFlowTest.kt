/*
 * Runs the whole app from MainActivity under Robolectric with the Compose test APIs, against the
 * in-process backend. Tests start either at the log-in screen with no session, or log in through
 * BackendRule and jump with replaceRoot. They click by visible text, type into text fields picked
 * by index among nodes with a set-text action, and wait on the navigator's current route or on
 * text appearing. Hand-offs to the platform (camera, map apps, clipboard) are checked through
 * Robolectric shadows.
 */
package com.pritarel.customer

import android.app.Activity
import android.content.ClipboardManager
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.mappicker.LocationPick
import com.pritarel.app.ui.mappicker.MapPickHub
import com.pritarel.app.ui.nav.Route
import com.pritarel.testing.BackendRule
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app as MainActivity starts it (CustomerApp, CustomerNavHost, AppRoot), against the backend replacement. */
// 320dp wide, Robolectric's default: wider windows never settle a Compose dialog that holds a text
// field under Robolectric (robolectric/robolectric#8460).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1600dp")
class AppFlowTest {
    /**
     * Order 0 starts the server and sets the base URL before the order 1 rule launches
     * MainActivity, whose first requests already need it.
     */
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    private val nav get() = ServiceLocator.navigator
    /**
     * A getter, so each use queries the screen as it is now; indices follow the fields' order on
     * that screen.
     */
    private val fields get() = app.onAllNodes(hasSetTextAction())

    /**
     * Requires a click action, so a plain label with the same text is not matched.
     */
    private fun click(text: String) = app.onNode(hasText(text) and hasClickAction()).performClick()
    /**
     * Substring match, so text embedded in a longer string counts; fails after 5 seconds.
     */
    private fun shown(text: String) = app.waitUntil(5_000) { app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun on(route: Route) = app.waitUntil(5_000) { nav.currentEntry.route == route }
    private fun loggedInAt(route: Route) {
        backend.login()
        app.runOnUiThread { nav.replaceRoot(route) }
    }

    @Test
    fun logInRefusesAnEmptyFieldThenOpensAnOrderFromHomeAndGoesBack() {
        // Clicked with both fields empty: the phone check refuses before any request.
        click("登录")
        app.onNodeWithText("请填写手机号").assertExists()
        fields[0].performTextInput(BackendRule.SEED_PHONE)
        fields[1].performTextInput("wrong")
        click("登录")
        // Backend.login answers 400 with this message when phone and password don't match a
        // customer.
        shown("手机号或密码错误")
        fields[1].performTextReplacement(BackendRule.SEED_PASSWORD)
        click("登录")
        on(Route.DStoreHome)
        shown("青禾妆造·滨江店")
        click("约拍")
        shown("团购·汉服妆造体验")
        app.onNode(hasText("团购·汉服妆造体验", substring = true) and hasClickAction()).performClick()
        on(Route.DOrderDetail(1006))
        shown("D202506060006")
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        // Back from the order lands on DHome, not on DStoreHome where log-in landed.
        on(Route.DHome)
    }

    @Test
    fun a401FromTheBackendLandsOnLogin() {
        // The token was never issued by Backend.login, so the first call DHome makes gets 401 from
        // Backend.me, and the app must end the session and show log-in.
        ServiceLocator.session.login("dropped-token", "林小满", BackendRule.SEED_PHONE, 1)
        app.runOnUiThread { nav.replaceRoot(Route.DHome) }
        on(Route.Login)
        shown("顾客登录")
        assertFalse(ServiceLocator.session.state.value.isLoggedIn)
    }

    @Test
    fun settingsPushesItsEntriesAndLogOutGoesToLogin() {
        loggedInAt(Route.DMine)
        // The settings button is found by its content description, as it has no text.
        app.onNode(hasContentDescription("设置") and hasClickAction()).performClick()
        on(Route.Settings)
        click("使用指南")
        on(Route.Guide("D"))
        shown("顾客使用指南")
        app.runOnUiThread { nav.pop() }
        click("退出登录")
        // The second click answers the confirmation that the first one opens.
        click("退出")
        on(Route.Login)
        assertFalse(ServiceLocator.session.state.value.isLoggedIn)
    }

    @Test
    fun aMessageOpensItsOrderAndIsMarkedRead() {
        loggedInAt(Route.Messages)
        // The seed customer has two unread messages.
        shown("2 条未读")
        app.onNodeWithText("照片已交付").performClick()
        on(Route.DOrderDetail(1004))
        // Opening the message marks it read, so the unread list drops to one.
        app.waitUntil(5_000) { runBlocking { ServiceLocator.commonApi.notifications(true).list.size } == 1 }
    }

    @Test
    fun passwordChangeRefusedOnAMismatchThenAccepted() {
        loggedInAt(Route.Account)
        click("修改密码")
        // force = false gives the screen with three fields: old password, new password and the
        // repeat.
        on(Route.ResetPassword(force = false))
        fields[0].performTextInput(BackendRule.SEED_PASSWORD)
        fields[1].performTextInput("654321")
        fields[2].performTextInput("654322")
        click("确认修改")
        // The mismatch is refused on the screen itself, which stays open.
        app.onNodeWithText("两次输入的密码不一致").assertExists()
        fields[2].performTextReplacement("654321")
        click("确认修改")
        on(Route.Account)
        // Logging in with the new password shows that Backend.changePassword stored it.
        backend.login(password = "654321")
    }

    @Test
    fun feedbackRefusedWhenEmptyThenSent() {
        loggedInAt(Route.Settings)
        click("意见反馈")
        on(Route.Feedback)
        click("提交")
        app.onNodeWithText("请填写反馈内容").assertExists()
        fields[0].performTextInput("希望增加夜景套餐")
        click("提交")
        // A successful send returns to Settings.
        on(Route.Settings)
    }

    @Test
    fun anAddressIsAddedInTheSheetAfterAWrongPhoneIsRefused() {
        loggedInAt(Route.DAddresses)
        shown("林小满")
        click("＋ 新增收货地址")
        fields[0].performTextInput("林妈妈")
        // Ten digits, which the later save refuses.
        fields[1].performTextInput("1390000111")
        // Index 2 is left empty; Backend.addAddress requires only name, phone and detail.
        fields[3].performTextInput("文一路 1 号")
        app.onNodeWithText("林妈妈").assertExists()
        click("保存")
        shown("请填写正确的手机号")
        fields[1].performTextReplacement("13900001111")
        click("保存")
        // The sheet's title disappearing marks the sheet as closed.
        app.waitUntil(5_000) { app.onAllNodesWithText("新增收货地址").fetchSemanticsNodes().isEmpty() }
        app.onNodeWithText("林妈妈").assertExists()
        app.onNodeWithText("13900001111").assertExists()
    }

    @Test
    fun aFollowUpReviewIsRefusedWhenEmptyThenShownUnderMyFollowUp() {
        // Order 1005 already has a review and no follow-up, which Backend.followUp requires.
        loggedInAt(Route.DOrderDetail(1005))
        shown("订单已完成")
        // Scrolled into view first, as the button may lie below the visible part of the screen.
        app.onNodeWithText("＋ 追加评价").performScrollTo().performClick()
        click("提交")
        shown("请填写追评内容")
        fields[0].performTextInput("成片很满意，补一句感谢")
        click("提交")
        shown("我的追评")
        app.onNodeWithText("成片很满意，补一句感谢").assertExists()
    }

    @Test
    fun aPhotoTakenWhileTheActivityIsRecreatedReachesTheSelfOrderAndTheReview() {
        // Opens the camera from the source sheet, recreates the activity as a rotation does, and
        // only then has the camera write the photo and answer.
        fun photoAcrossRecreation(button: String) {
            app.onAllNodes(hasText(button) and hasClickAction())[0].performClick()
            click("拍照")
            // The camera request is captured before recreation; its request code and output URI
            // are used after it.
            val asked = shadowOf(app.activity).nextStartedActivityForResult
            app.activityRule.scenario.recreate()
            // The camera writes the photo to the URI given in EXTRA_OUTPUT, so the test writes the
            // fixture file there itself.
            @Suppress("DEPRECATION") val out = asked.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            app.activity.contentResolver.openOutputStream(out)!!.use { File("stubs/host/photo.png").inputStream().copyTo(it) }
            // The result is dispatched on the new activity's registry with RESULT_OK and no data,
            // since the photo is already at the output URI.
            app.runOnUiThread { app.activity.activityResultRegistry.dispatchResult(asked.requestCode, Activity.RESULT_OK, null) }
        }
        loggedInAt(Route.DSelfOrder(token = "qr-a11"))
        shown("1. 账号网名截图")
        photoAcrossRecreation("上传")
        // The retake label appears once the photo is in place.
        shown("重传")

        app.runOnUiThread { nav.replaceRoot(Route.DReview(1004)) }
        shown("光屿摄影")
        app.onAllNodes(hasText("评价") and hasClickAction())[0].performClick()
        // Searched in the unmerged tree, because the star is merged into its parent in the default
        // tree.
        app.onAllNodes(hasText("★") and hasClickAction(), useUnmergedTree = true)[0].performClick()
        shown("1 星")
        photoAcrossRecreation("添加")
        shown("×")
        // The star picked before recreation is still shown afterwards.
        app.onNodeWithText("1 星").assertExists()
    }

    @Test
    fun aPickedLocationReachesMapPickHubsCallerAndBackHandsOverNull() {
        val got = mutableListOf<LocationPick?>()
        val json = MapPickHub.initialJson(28.19, 112.96, "橘子洲", "湖南省长沙市岳麓区")
        // got collects every result the hub delivers, including null.
        MapPickHub.setOnResult { got += it }
        app.runOnUiThread { nav.push(Route.LocationPicker(json)) }
        shown("橘子洲")
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        // The picker was pushed over the log-in screen, so back returns there.
        on(Route.Login)
        // Waits for idle so the first result is delivered before the callback is registered again.
        app.waitForIdle()
        MapPickHub.setOnResult { got += it }
        app.runOnUiThread { nav.push(Route.LocationPicker(json)) }
        click("确定")
        on(Route.Login)
        // Back hands over null; confirming hands over the place built from initialJson.
        assertNull(got[0])
        assertEquals(LocationPick("橘子洲", "湖南省长沙市岳麓区", 28.19, 112.96), got[1])
        // Exactly two results: neither exit delivered twice.
        assertEquals(2, got.size)
    }

    @Test
    fun locationPreviewHandsThePlaceToAMapAppElseCopiesIt() {
        app.runOnUiThread { nav.push(Route.LocationPreview("橘子洲", 28.19, 112.96)) }
        click("导航前往")
        val shadowApp = shadowOf(app.activity.application)
        // A geo URI with the coordinates and the place name as a percent-encoded label.
        assertEquals("geo:28.19,112.96?q=28.19,112.96(%E6%A9%98%E5%AD%90%E6%B4%B2)", shadowApp.nextStartedActivity.dataString)
        // From now on Robolectric throws ActivityNotFoundException when no activity resolves an
        // intent, so the second click finds no map app and must copy the place instead.
        shadowApp.checkActivities(true)
        click("导航前往")
        val clip = app.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        // The copied text is the name followed by the coordinates.
        assertEquals("橘子洲 28.19,112.96", clip.getItemAt(0).text.toString())
    }

    @Test
    fun agreementFromLogInShowsTheBackendsText() {
        click("《隐私政策》")
        on(Route.Agreement("privacy"))
        // Text served by Backend.textDoc from the agreements table for kind privacy.
        shown("我们仅为完成订单收集")
    }
}
