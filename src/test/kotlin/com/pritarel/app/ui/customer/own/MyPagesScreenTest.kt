/*
 * Checks the customer's own compose pages: home, mine, my orders, albums, album detail and
 * after-sales. Each page waits for text loaded from the backend, then a control is clicked and the
 * navigator's current route is checked. The @Config qualifier gives a 320dp-wide, 2400dp-tall
 * screen, so more of each list is laid out and can be found by text. waitFor allows up to 60
 * seconds for a text to appear. clickAndSee clicks the first node with a text, waits for idle and
 * compares the route.
 */
package com.pritarel.app.ui.customer.own

import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.customer.DAfterSalesScreen
import com.pritarel.app.ui.customer.DAlbumDetailScreen
import com.pritarel.app.ui.customer.DAlbumsScreen
import com.pritarel.app.ui.customer.DHomeScreen
import com.pritarel.app.ui.customer.DMineScreen
import com.pritarel.app.ui.customer.DMineViewModel
import com.pritarel.app.ui.customer.DMyOrdersScreen
import com.pritarel.app.ui.nav.Route
import com.pritarel.testing.BackendRule
import com.pritarel.testing.toasts
import java.io.ByteArrayOutputStream
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h2400dp")
class MyPagesScreenTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    private val nav get() = ServiceLocator.navigator

    /**
     * The Base64 text the saved gallery file must equal exactly, once the second negative is
     * saved.
     */
    private val PHOTO_2 = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGOYtuUEVsQwtCQAuUWEgUO61kYAAAAASUVORK5CYII="

    private fun waitFor(text: String) =
        compose.waitUntil(60_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun clickAndSee(text: String, route: Route) {
        // onFirst because the same text can appear on more than one card.
        compose.onAllNodesWithText(text).onFirst().performClick()
        compose.waitForIdle()
        assertEquals(route, nav.currentEntry.route)
    }

    @Test
    fun homeCardsOpenReviewAndEditAndItsTabBarReachesMine() {
        backend.login()
        compose.setContent { DHomeScreen() }
        waitFor("修改并重提")
        clickAndSee("团购·汉服妆造体验", Route.DOrderDetail(1006))
        clickAndSee("修改并重提", Route.DSelfOrder(editOrderId = 1006))
        clickAndSee("去评价", Route.DReview(1004))
        clickAndSee("我的", Route.DMine)
    }

    @Test
    fun mineShowsTheSessionPhoneAndItsEntriesGearAndTabs() {
        backend.login()
        compose.setContent { DMineScreen(onSwitch = {}) }
        waitFor(BackendRule.SEED_PHONE)
        // ViewModelProvider on the activity returns the same DMineViewModel instance the screen
        // uses, so its loaded avatar can be read.
        assertEquals("/uploads/avatar-1.png", ViewModelProvider(compose.activity)[DMineViewModel::class.java].state.value.avatar)
        clickAndSee("待评价", Route.DMyOrders("review"))
        clickAndSee("我的相册", Route.DAlbums)
        compose.onNodeWithContentDescription("设置").performClick()
        assertEquals(Route.Settings, nav.currentEntry.route)
        clickAndSee("约拍", Route.DHome)
    }

    @Test
    fun myOrdersTabsSortAndOpen() {
        backend.login()
        compose.setContent { DMyOrdersScreen(1, "review") }
        waitFor("D202505200004")
        assertEquals(1, compose.onAllNodesWithText("外景旅拍").fetchSemanticsNodes().size)
        compose.onNodeWithText("全部").performClick()
        waitFor("D202506060006")
        val firstCard = compose.onAllNodesWithText("D2025", substring = true).fetchSemanticsNodes().first()
        // After switching to 全部, the first card in the list is order D202506080008.
        assertTrue(firstCard.config[SemanticsProperties.Text].any { it.text == "D202506080008" })
        compose.onAllNodesWithText("已完成").onFirst().performClick()
        clickAndSee("室内写真", Route.DOrderDetail(1005))
    }

    @Test
    fun albumsRetryAfterAnErrorThenListDeliveredOrders() {
        compose.setContent { DAlbumsScreen(1) }
        // Before login the list fails to load. After logging in, 刷新 ('refresh') retries and lists
        // the delivered orders.
        waitFor("加载失败，请重试")
        backend.login()
        compose.onNodeWithText("刷新").performClick()
        waitFor("相册列表为预览图，进入相册可查看与下载原图")
        assertEquals(3, compose.onAllNodesWithText("光屿摄影").fetchSemanticsNodes().size)
        clickAndSee("外景旅拍", Route.DAlbumDetail(1004))
    }

    @Test
    fun albumDetailPhotosGalleryAndSaving() {
        backend.login()
        val gallery = ByteArrayOutputStream()   // what the first picture saved to MediaStore receives
        // MediaStore's first insert gets id 1, so this stream catches the bytes of the first saved
        // picture.
        shadowOf(compose.activity.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), gallery)
        compose.setContent { DAlbumDetailScreen(1, 1004) }
        waitFor("底片 2")
        // Photos carry no text, so one is found by its click label 浏览照片 ('browse photos').
        compose.onAllNodes(SemanticsMatcher("photo") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "浏览照片" })
            .onFirst().performClick()
        waitFor("底片 · 1/2")
        compose.onNodeWithText("下一张").performClick()
        waitFor("底片 · 2/2")
        toasts()
        compose.onNodeWithText("保存当前原图").performClick()
        var saved = emptyList<String>()
        // Polls toasts until the save reports one.
        until { saved = toasts(); saved.isNotEmpty() }
        assertEquals(listOf("已保存 1 张到相册"), saved)
        assertEquals(PHOTO_2, Base64.getEncoder().encodeToString(gallery.toByteArray()))
    }

    @Test
    fun afterSalesOpensTheRefundableOrder() {
        backend.login()
        compose.setContent { DAfterSalesScreen(1) }
        waitFor("查看订单")
        // The after-sales list's 查看订单 ('view order') opens order 1008's detail.
        clickAndSee("查看订单", Route.DOrderDetail(1008))
    }
}
