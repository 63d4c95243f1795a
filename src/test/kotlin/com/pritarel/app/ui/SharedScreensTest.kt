package com.pritarel.app.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.account.ResetPasswordScreen
import com.pritarel.app.ui.agreement.AgreementScreen
import com.pritarel.app.ui.feedback.FeedbackScreen
import com.pritarel.app.ui.guide.GuideScreen
import com.pritarel.app.ui.login.LoginScreen
import com.pritarel.app.ui.mappicker.LocationPick
import com.pritarel.app.ui.mappicker.MapPickHub
import com.pritarel.app.ui.mappicker.MapPickerScreen
import com.pritarel.app.ui.messages.MessagesScreen
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.settings.SettingsCenterScreen
import com.pritarel.testing.BackendRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shared screens (issue 8, part 1) against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class SharedScreensTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    private val nav get() = ServiceLocator.navigator
    private val fields get() = compose.onAllNodes(hasSetTextAction())

    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()
    private fun shown(text: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun logInRefusesAnEmptyFieldAndShowsServerErrorsThenLandsOnTheStartRoute() {
        compose.setContent { LoginScreen(listOf("D" to "顾客"), "逐梦", "专业妆造、摄影平台") }
        click("登录")
        compose.onNodeWithText("请填写手机号").assertExists()
        fields[0].performTextInput(BackendRule.SEED_PHONE)
        fields[1].performTextInput("wrong")
        click("登录")
        shown("手机号或密码错误")
        fields[1].performTextReplacement(BackendRule.SEED_PASSWORD)
        click("登录")
        compose.waitUntil(5_000) { nav.currentEntry.route == Route.DStoreHome }
        assertTrue(ServiceLocator.session.state.value.isLoggedIn)
    }

    @Test
    fun messagesListAndOpenTheirOrderMarkingThemRead() {
        backend.login()
        var opened = 0L
        compose.setContent { MessagesScreen(1, { opened = it }, Route.Messages) }
        shown("照片已交付")
        compose.onNodeWithText("2 条未读").assertExists()
        compose.onNodeWithText("照片已交付").performClick()
        assertEquals(1004L, opened)
        compose.onNodeWithText("1 条未读").assertExists()
        compose.waitUntil(5_000) { runBlocking { ServiceLocator.commonApi.notifications(true).list.size } == 1 }
    }

    @Test
    fun settingsPushesItsEntriesAndLogOutClearsTheLoginThenSwitches() {
        backend.login()
        var switched = false
        compose.setContent { SettingsCenterScreen("D", onSwitch = { switched = true }, onBack = {}) }
        click("使用指南")
        assertEquals(Route.Guide("D"), nav.currentEntry.route)
        click("退出登录")
        click("退出")
        assertTrue(switched)
        assertFalse(ServiceLocator.session.state.value.isLoggedIn)
    }

    @Test
    fun passwordChangeRefusedOnAMismatchThenAccepted() {
        backend.login()
        nav.push(Route.ResetPassword(force = false))
        compose.setContent { ResetPasswordScreen(forced = false) }
        fields[0].performTextInput(BackendRule.SEED_PASSWORD)
        fields[1].performTextInput("654321")
        fields[2].performTextInput("654322")
        click("确认修改")
        compose.onNodeWithText("两次输入的密码不一致").assertExists()
        fields[2].performTextReplacement("654321")
        click("确认修改")
        compose.waitUntil(5_000) { !nav.canGoBack }
        backend.login(password = "654321")
    }

    @Test
    fun feedbackRefusedWhenEmptyThenSent() {
        backend.login()
        nav.push(Route.Feedback)
        compose.setContent { FeedbackScreen() }
        click("提交")
        compose.onNodeWithText("请填写反馈内容").assertExists()
        fields[0].performTextInput("希望增加夜景套餐")
        click("提交")
        compose.waitUntil(5_000) { !nav.canGoBack }
    }

    @Test
    fun backLeavesThePickerAndAPickedLocationReachesMapPickHubsCaller() {
        var got: LocationPick? = null
        MapPickHub.setOnResult { got = it }
        val json = MapPickHub.initialJson(28.19, 112.96, "橘子洲", "湖南省长沙市岳麓区")
        nav.push(Route.LocationPicker(json))
        compose.setContent { MapPickerScreen(json) }
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        assertFalse(nav.canGoBack)
        nav.push(Route.LocationPicker(json))
        click("确定")
        assertEquals(LocationPick("橘子洲", "湖南省长沙市岳麓区", 28.19, 112.96), got)
        assertFalse(nav.canGoBack)
    }

    @Test
    fun agreementAndGuideShowTheBackendsText() {
        var guide by mutableStateOf(false)
        compose.setContent { if (guide) GuideScreen("D") else AgreementScreen("privacy") }
        shown("我们仅为完成订单收集")
        guide = true
        shown("顾客使用指南")
    }
}
