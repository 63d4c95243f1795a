/*
 * Tests the customer store home: the store list with its keyword and saved-city filters, opening a
 * store by QR token and reopening it from the saved token, the city picker, the scan screen and
 * album scan, locating the device, and place search on the map picker. The @Config shadows give
 * the position, place lookup and QR decoding fixed results, so the city, places and codes found
 * are predictable. awaitMain and toastOf are internal, so the other tests in this package share
 * them. The @Before hands DStoreHomeViewModel the application context first. Several tests then
 * read its saved city and token back through prefs().
 */
package com.pritarel.app.ui.customer

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.NoticePrefs
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.customer.city.CityPickScreen
import com.pritarel.app.ui.customer.city.CityPickViewModel
import com.pritarel.app.ui.mappicker.LocationPick
import com.pritarel.app.ui.mappicker.MapPickHub
import com.pritarel.app.ui.mappicker.MapPickerScreen
import com.pritarel.app.ui.nav.Route
import com.pritarel.customer.AppRoot
import com.pritarel.customer.scan.ScanHub
import com.pritarel.customer.scan.ScanScreen
import com.pritarel.stubs.host.DevicePosition
import com.pritarel.stubs.host.PlaceServer
import com.pritarel.stubs.host.QrDecoder
import com.pritarel.testing.BackendRule
import com.pritarel.testing.runMainUntil
import java.io.File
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Runs the main looper (its clock 10 ms a turn) until [done]: view models resume there. */
internal fun awaitMain(done: () -> Boolean) = runMainUntil(10_000, stepMs = 10, done = done)

/** The first toast [action] shows (earlier ones are dropped). */
internal fun toastOf(action: () -> Unit): String? = runBlocking {
    // Drains toasts already queued. Each try waits 20 ms, and the loop ends at the first try that
    // finds none.
    while (withTimeoutOrNull(20) { AppEvents.toasts.first() } != null) Unit
    action()
    // Waits up to two seconds for the action's first toast, and returns null if none arrives.
    withTimeoutOrNull(2_000) { AppEvents.toasts.first() }
}

// The device's position, AMap's place server and ML Kit's decoder are the host's stand-ins (stubs/host).
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DevicePosition::class, PlaceServer.Geocoding::class, PlaceServer.PoiSearching::class, QrDecoder::class])
class StoreHomeTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    private val app: Context = ApplicationProvider.getApplicationContext()
    private val nav get() = ServiceLocator.navigator
    private fun prefs() = app.getSharedPreferences(DStoreHomeViewModel.PREFS, Context.MODE_PRIVATE)
    /**
     * True when any node shows the text. Unlike assertExists, it never throws, so it can serve as
     * a waitUntil condition.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Before
    fun holdContext() = DStoreHomeViewModel.setAppContextHolder(app)

    @Test
    fun storeListFiltersByKeywordAndTheSavedCity() {
        val vm = DStoreHomeViewModel()
        vm.onShow {}
        awaitMain { vm.state.value.stores.size == 3 }
        // commit writes synchronously, so the next onShow reads the city 杭州市. It shows as 杭州 and
        // keeps only stores 11 and 12 visible.
        prefs().edit().putString(DStoreHomeViewModel.KEY_CITY, "杭州市").commit()
        vm.onShow {}
        assertEquals("杭州", vm.state.value.city)
        assertEquals(listOf(11L, 12L), vm.state.value.visibleStores.map { it.id })

        // A keyword search reloads the list from the backend, which is why the wait is on stores.
        // City filtering only narrows visibleStores.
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
        // The spaces around the keyword are ignored, and 断桥 matches only package 101.
        vm.onSearch(" 断桥 ")
        assertEquals(listOf(101L), vm.state.value.visiblePackages.map { it.id })
        assertEquals(11L, DStoreHomeViewModel.lastStoreQr?.store?.id)

        // No loadStore call is made. The new view model reopens store 11 from the token saved by
        // the previous load.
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
        // Matches initials such as HZ and full romanised names such as liuan.
        pick.onSearch("HZ")
        assertTrue(pick.state.value.results.any { it.name == "杭州" })
        pick.onSearch("liuan")
        assertEquals(listOf("六安"), pick.state.value.results.map { it.name })
        // Refused: text that names no city leaves the filter alone.
        assertFalse(pick.chooseCity("火星基地"))
        assertEquals("", prefs().getString(DStoreHomeViewModel.KEY_CITY, ""))
        // The city is taken from the start of the address. Saving 上海 leaves only store 13 visible
        // on the home.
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
        // Choosing a city pops the pick screen and saves it. The entry left current is
        // Route.Login.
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
        // Closing notice 1 records its id under the D key, so it stays hidden.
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
        // parseQrToken pulls the scene parameter, qr-a12, out of a padded link. After the pop, the
        // home opens store 12.
        ScanHub.submit(ScanHub.parseQrToken(" https://example.org/in?from=poster&scene=qr-a12#top "))
        nav.pop()
        compose.waitUntil(10_000) { shown("退出门店") && shown("栖木妆造·西湖店") }
        assertEquals(12L, DStoreHomeViewModel.lastStoreQr?.store?.id)
    }

    @Test
    fun scanHandsTheTokenOrNullToTheWaitingCaller() {
        // A token parameter is percent-decoded, bare text is trimmed, and blank input gives an
        // empty string.
        assertEquals("qr a11", ScanHub.parseQrToken("shop://in?token=qr%20a11&scene=x"))
        assertEquals("qr-a13", ScanHub.parseQrToken("  qr-a13 "))
        assertEquals("", ScanHub.parseQrToken("   "))
        val got = mutableListOf<String?>()
        ScanHub.onResult = { got += it }
        nav.push(Route.DScan)
        compose.setContent {
            val stack by nav.stack.collectAsState()
            // ScanScreen is composed only while DScan is on top. Popping removes it, and leaving
            // without a scan hands null to onResult.
            if (stack.last().route == Route.DScan) ScanScreen()
        }
        compose.onNodeWithText("扫二维码").assertExists()
        nav.pop() // system back
        compose.waitForIdle()
        assertEquals(listOf<String?>(null), got)
    }

    @Test
    fun selfOrdersScanFromTheAlbumLoadsTheStoreOfTheCodeButNotFromAPictureWithoutOne() {
        backend.login()
        nav.push(Route.DSelfOrder())
        compose.setContent { AppRoot() }
        compose.onNodeWithText("扫码").performClick()
        // Acts as the album picker: it takes the intent the screen started and answers RESULT_OK
        // with the image file's Uri.
        fun pick(image: String) {
            compose.onNodeWithText("从相册选择二维码").performClick()
            val activity = shadowOf(compose.activity)
            val asked = activity.nextStartedActivityForResult.intent
            compose.runOnUiThread { activity.receiveResult(asked, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(image).absoluteFile))) }
            compose.waitForIdle()
        }
        // A picture with no code shows 这张图里没有识别到二维码 ('no QR code recognised in this picture') and
        // stays on the scan screen. The store's code returns to the self-order page with that
        // store loaded.
        pick("stubs/host/photo.png")
        compose.waitUntil(5_000) { shown("这张图里没有识别到二维码") }
        assertEquals(Route.DScan, nav.currentEntry.route)
        pick("stubs/host/store-qr.png")
        compose.waitUntil(10_000) { shown("栖木妆造·西湖店") }
        assertEquals(Route.DSelfOrder(), nav.currentEntry.route)
    }

    @Test
    fun locatingOffersTheCityOfTheDevicesPosition() {
        // Granting the permission up front lets locating go ahead without a system prompt.
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        nav.push(Route.DCityPick)
        val uid = nav.currentEntry.uid
        compose.setContent { CityPickScreen(uid) }
        compose.onNodeWithText("使用当前位置").performClick()
        compose.onNodeWithText("同意并定位").performClick()
        compose.waitUntil(10_000) { shown("定位成功，点击城市使用") }
        compose.onAllNodesWithText("杭州")[0].performClick()
        assertEquals("杭州", prefs().getString(DStoreHomeViewModel.KEY_CITY, ""))
    }

    @Test
    fun placeSearchListsTheMatchingPlacesAndHandsOverTheOnePicked() {
        val got = mutableListOf<LocationPick?>()
        MapPickHub.setOnResult { got += it }
        compose.setContent { MapPickerScreen(null) }
        compose.onNodeWithText("搜索").performClick()
        compose.onNodeWithText("请输入地点名称").assertExists()
        fun search(keyword: String) {
            compose.onNode(hasSetTextAction()).performTextReplacement(keyword)
            compose.onNodeWithText("搜索").performClick()
        }
        // A keyword with no match shows 未找到相关地点 ('no matching places found'). The 西湖 search lists
        // only places that match it.
        search("火星")
        compose.waitUntil(5_000) { shown("未找到相关地点") }
        search("西湖")
        compose.waitUntil(5_000) { shown("断桥残雪") }
        assertTrue(shown("西湖文化广场") && !shown("静安寺"))
        compose.onNodeWithText("断桥残雪").performClick()
        compose.onNodeWithText("确定").performClick()
        // Confirming hands the picked place, with its full address, to the result callback.
        assertEquals("浙江省杭州市西湖区北山街 1 号", got.single()?.address)
    }
}
