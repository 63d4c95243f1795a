package com.pritarel.app.ui.customer

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.NoticePrefs
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.customer.city.CityPickScreen
import com.pritarel.app.ui.customer.city.CityPickViewModel
import com.pritarel.app.ui.nav.Route
import com.pritarel.customer.scan.ScanHub
import com.pritarel.customer.scan.ScanScreen
import com.pritarel.testing.BackendRule
import com.pritarel.testing.runMainUntil
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs the main looper (its clock 10 ms a turn) until [done]: view models resume there. */
internal fun awaitMain(done: () -> Boolean) = runMainUntil(10_000, stepMs = 10, done = done)

/** The first toast [action] shows (earlier ones are dropped). */
internal fun toastOf(action: () -> Unit): String? = runBlocking {
    while (withTimeoutOrNull(20) { AppEvents.toasts.first() } != null) Unit
    action()
    withTimeoutOrNull(2_000) { AppEvents.toasts.first() }
}

@RunWith(RobolectricTestRunner::class)
class StoreHomeTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    private val app: Context = ApplicationProvider.getApplicationContext()
    private val nav get() = ServiceLocator.navigator
    private fun prefs() = app.getSharedPreferences(DStoreHomeViewModel.PREFS, 0)
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Before
    fun holdContext() = DStoreHomeViewModel.setAppContextHolder(app)

    @Test
    fun storeListFiltersByKeywordAndTheSavedCity() {
        val vm = DStoreHomeViewModel()
        vm.onShow {}
        awaitMain { vm.state.value.stores.size == 3 }
        prefs().edit().putString(DStoreHomeViewModel.KEY_CITY, "杭州市").commit()
        vm.onShow {}
        assertEquals("杭州", vm.state.value.city)
        assertEquals(listOf(11L, 12L), vm.state.value.visibleStores.map { it.id })

        vm.onStoreSearch("栖木")
        awaitMain { vm.state.value.stores.size == 1 }
        assertEquals("qr-a12", vm.state.value.visibleStores.single().qrToken)
    }

    @Test
    fun storeOpensByTokenWithTabsAndSearchAndComesBackFromTheSavedToken() {
        val vm = DStoreHomeViewModel()
        vm.loadStore("qr-a11")
        awaitMain { vm.state.value.hasStore }
        assertEquals(listOf("all", "makeup", "both"), vm.state.value.tabs.map { it.first })
        vm.onTab("makeup")
        assertEquals(listOf(102L), vm.state.value.visiblePackages.map { it.id })
        vm.onTab("all")
        vm.onSearch(" 断桥 ")
        assertEquals(listOf(101L), vm.state.value.visiblePackages.map { it.id })
        assertEquals(11L, DStoreHomeViewModel.lastStoreQr?.store?.id)

        val again = DStoreHomeViewModel()
        awaitMain { again.state.value.hasStore }
        assertEquals(11L, again.state.value.store?.id)
        // Refused: an unknown token leaves the store mode for the store list.
        again.loadStore("qr-none")
        awaitMain { !again.state.value.loading && again.state.value.stores.isNotEmpty() }
        assertFalse(again.state.value.hasStore)
        assertEquals("", again.state.value.token)
    }

    @Test
    fun cityChosenOnThePickFiltersTheStoreHome() {
        nav.push(Route.DCityPick)
        val pick = CityPickViewModel()
        pick.onSearch("HZ")
        assertTrue(pick.state.value.results.any { it.name == "杭州" })
        pick.onSearch("liuan")
        assertEquals(listOf("六安"), pick.state.value.results.map { it.name })
        // Refused: text that names no city leaves the filter alone.
        assertFalse(pick.chooseCity("火星基地"))
        assertEquals("", prefs().getString(DStoreHomeViewModel.KEY_CITY, ""))
        assertTrue(pick.chooseCity("上海市静安区南京西路"))

        val home = DStoreHomeViewModel()
        home.onShow {}
        awaitMain { home.state.value.stores.isNotEmpty() }
        assertEquals(listOf(13L), home.state.value.visibleStores.map { it.id })
    }

    @Test
    fun cityPickTakesTheCityOfASavedAddress() {
        backend.login()
        nav.push(Route.DCityPick)
        val uid = nav.currentEntry.uid
        compose.setContent { CityPickScreen(uid) }
        compose.onNodeWithText("我的地址").performClick()
        compose.waitUntil(10_000) { shown("选择 杭州") }
        compose.onNodeWithText("选择 杭州").performClick()
        assertEquals(Route.Login, nav.currentEntry.route)
        assertEquals("杭州", prefs().getString(DStoreHomeViewModel.KEY_CITY, ""))
    }

    @Test
    fun homeClosesANoticeOpensStoresByCardAndScanAndOrdersAPackage() {
        backend.login()
        compose.setContent { DStoreHomeScreen() }
        compose.waitUntil(10_000) { shown("端午节营业通知") && shown("栖木妆造·西湖店") }
        compose.onNodeWithText("×").performClick()
        compose.waitUntil(10_000) { !shown("端午节营业通知") }
        assertEquals(setOf(1L), NoticePrefs.closedIds("D"))
        compose.onNodeWithText("全部城市 ▾").performClick()
        assertEquals(Route.DCityPick, nav.currentEntry.route)
        nav.pop()

        compose.onNodeWithText("青禾妆造·滨江店").performClick()
        compose.waitUntil(10_000) { shown("汉服妆造") }
        compose.onAllNodesWithText("下单")[0].performClick()
        assertEquals(Route.DStoreOrder(storeAId = 11, storeAPackageId = 101), nav.currentEntry.route)
        nav.pop()

        compose.onNodeWithText("退出门店").performClick()
        compose.onNodeWithText("扫码").performClick()
        assertEquals(Route.DScan, nav.currentEntry.route)
        ScanHub.submit(ScanHub.parseQrToken(" https://example.org/in?from=poster&scene=qr-a12#top "))
        nav.pop()
        compose.waitUntil(10_000) { shown("退出门店") && shown("栖木妆造·西湖店") }
        assertEquals(12L, DStoreHomeViewModel.lastStoreQr?.store?.id)
    }

    @Test
    fun scanHandsTheTokenOrNullToTheWaitingCaller() {
        assertEquals("qr a11", ScanHub.parseQrToken("shop://in?token=qr%20a11&scene=x"))
        assertEquals("qr-a13", ScanHub.parseQrToken("  qr-a13 "))
        assertEquals("", ScanHub.parseQrToken("   "))
        val got = mutableListOf<String?>()
        ScanHub.onResult = { got += it }
        nav.push(Route.DScan)
        compose.setContent {
            val stack by nav.stack.collectAsState()
            if (stack.last().route == Route.DScan) ScanScreen()
        }
        compose.onNodeWithText("扫二维码").assertExists()
        nav.pop() // system back
        compose.waitForIdle()
        assertEquals(listOf<String?>(null), got)
    }
}
