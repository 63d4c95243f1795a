/*
 * Renders the customer app's current page by reading the navigation stack from the service locator
 * and choosing a screen from the route of the top entry. Alongside the page it hosts the toast
 * layer, a to-do reminder dialog fed by an app-wide event stream, and a listener that resets the
 * stack to the login route whenever an unauthorized event arrives. Screens navigate through push,
 * pop and replaceRoot on the same navigator, so every stack change recomposes this function and
 * swaps the page shown.
 */
package com.pritarel.customer

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState

import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.account.AccountScreen
import com.pritarel.app.ui.account.ResetPasswordScreen
import com.pritarel.app.ui.agreement.AgreementScreen
import com.pritarel.app.ui.components.ModalConfirm
import com.pritarel.app.ui.components.PlaceholderScreen
import com.pritarel.app.ui.components.ToastHost
import com.pritarel.app.ui.customer.DAddressesScreen
import com.pritarel.app.ui.customer.DAfterSalesScreen
import com.pritarel.app.ui.customer.DAlbumDetailScreen
import com.pritarel.app.ui.customer.DAlbumsScreen
import com.pritarel.app.ui.customer.DHomeScreen
import com.pritarel.app.ui.customer.DMineScreen
import com.pritarel.app.ui.customer.DMyOrdersScreen
import com.pritarel.app.ui.customer.DMyReviewsScreen
import com.pritarel.app.ui.customer.DOrderDetailScreen
import com.pritarel.app.ui.customer.DProfileEditScreen
import com.pritarel.app.ui.customer.DReviewScreen
import com.pritarel.app.ui.customer.DSelfOrderScreen
import com.pritarel.app.ui.customer.DStoreBScreen
import com.pritarel.app.ui.customer.DStoreHomeScreen
import com.pritarel.app.ui.customer.DStoreOrderScreen
import com.pritarel.app.ui.customer.city.CityPickScreen
import com.pritarel.app.ui.feedback.FeedbackScreen
import com.pritarel.app.ui.guide.GuideScreen
import com.pritarel.app.ui.location.LocationPreviewScreen
import com.pritarel.app.ui.login.LoginScreen
import com.pritarel.app.ui.mappicker.MapPickHub
import com.pritarel.app.ui.mappicker.MapPickerScreen
import com.pritarel.app.ui.messages.MessagesScreen
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.settings.SettingsCenterScreen
import com.pritarel.customer.scan.ScanScreen


/** 导航根：按栈顶路由渲染页面 */
@Composable
fun AppRoot() {
    val navigator = ServiceLocator.navigator
    // Collecting the stack as Compose state is what makes pushes and pops trigger recomposition;
    // reading navigator.stack.value here instead would not redraw on navigation.
    val stack by navigator.stack.collectAsState()
    // With an empty stack the function returns before anything else, so not even the toast host or
    // the event collectors below are composed.
    val current = stack.lastOrNull() ?: return
    val route = current.route

    ToastHost()

    // 待办提醒弹窗
    var todoHit by remember { mutableStateOf<AppEvents.TodoHit?>(null) }
    // Keyed on Unit, so the collector starts once while AppRoot stays composed and is not
    // restarted when the route changes.
    LaunchedEffect(Unit) {
        // The top route is read from navigator.stack.value when each event arrives, not from the
        // stack captured at launch. For example, a hit with refId 42 is dropped while
        // DOrderDetail(42) is on top but shown over DOrderDetail(7). A newer hit replaces one
        // still unanswered.
        AppEvents.todoArrived.collect { hit ->
            val top = navigator.stack.value.lastOrNull()?.route
            // 已在对应订单详情页则不再弹窗打扰
            if (top !is Route.DOrderDetail || top.id != hit.refId) todoHit = hit
        }
    }
    // Confirming navigates only when refId is positive; a hit with refId 0 or below just closes
    // the dialog.
    todoHit?.let { hit ->
        ModalConfirm(
            title = hit.title.ifBlank { "待办提醒" },
            message = hit.content.ifBlank { "您有新的待办事项，点击查看详情并签署确认。" },
            confirmText = "去查看",
            onConfirm = {
                todoHit = null
                if (hit.refId > 0) navigator.push(Route.DOrderDetail(hit.refId))
            },
            onDismiss = { todoHit = null },
        )
    }

    // 收到未授权事件 → 全局踢回登录（根路由）
    LaunchedEffect(Unit) {
        // Each unauthorized event replaces the whole stack with Login, so back cannot return to
        // the page whose request failed.
        AppEvents.unauthorized.collect {
            navigator.replaceRoot(Route.Login)
        }
    }

    // Routes carrying data are matched with is checks and read their fields from the route object,
    // while plain routes match by equality; any route not listed falls through to the placeholder
    // page.
    when (route) {
        // Only the "D" role is offered at login in this app.
        Route.Login -> LoginScreen(roles = listOf("D" to "顾客"), brand = "逐梦", tagline = "专业妆造、摄影平台")
        Route.DStoreHome -> DStoreHomeScreen()
        Route.DCityPick -> CityPickScreen(current.uid)
        Route.DHome -> DHomeScreen()
        Route.Messages -> MessagesScreen(
            uid = current.uid,
            onOpenOrder = { oid -> navigator.push(Route.DOrderDetail(oid)) },
            sourceRoute = Route.Messages,
        )

        // Switching account from Mine and from Settings both reset the stack to Login rather than
        // pushing it, leaving nothing to go back to.
        Route.DMine -> DMineScreen(onSwitch = { navigator.replaceRoot(Route.Login) })
        Route.Settings -> SettingsCenterScreen(
            role = "D",
            onSwitch = { navigator.replaceRoot(Route.Login) },
            onBack = { navigator.pop() },
        )
        // Screens given current.uid receive the stack entry's uid, not a value taken from the
        // route.
        Route.DAddresses -> DAddressesScreen(current.uid)
        Route.DProfileEdit -> DProfileEditScreen()
        Route.DScan -> ScanScreen()
        is Route.DStoreOrder -> DStoreOrderScreen(current.uid, route.storeAId, route.storeAPackageId)
        is Route.DStoreB -> DStoreBScreen(current.uid, route.id)
        is Route.DSelfOrder -> DSelfOrderScreen(current.uid, route.storeAId, route.editOrderId, route.autoScan, route.token)
        is Route.DOrderDetail -> DOrderDetailScreen(current.uid, route.id)
        is Route.DMyOrders -> DMyOrdersScreen(current.uid, route.tab)
        is Route.DReview -> DReviewScreen(current.uid, route.id)
        Route.DMyReviews -> DMyReviewsScreen(current.uid)
        Route.DAfterSales -> DAfterSalesScreen(current.uid)
        Route.DAlbums -> DAlbumsScreen(current.uid)
        is Route.DAlbumDetail -> DAlbumDetailScreen(current.uid, route.id)
        is Route.Guide -> GuideScreen(route.role)
        Route.Feedback -> FeedbackScreen()
        Route.Account -> AccountScreen()
        is Route.ResetPassword -> ResetPasswordScreen(forced = route.force)
        is Route.Agreement -> AgreementScreen(route.kind)
        is Route.LocationPreview -> LocationPreviewScreen(route.name, route.lat, route.lng)
        is Route.LocationPicker -> {
            // System back is turned off for this route by the BackHandler condition below, so the
            // back gesture does not pop the picker from here.
            MapPickerScreen(route.initialJson)
            // 离开页面时兜底交付空结果，避免请求方的回调一直挂着
            // Keyed on the entry uid, so a new picker entry disposes the old effect. Leaving the
            // page also triggers onDispose, which submits null.
            DisposableEffect(current.uid) { onDispose { MapPickHub.submit(null) } }
        }
        else -> PlaceholderScreen("页面不可用", "该页面属于其他端的应用，请使用对应的 App")
    }

    // 系统/手势返回：派发给栈（栈底不消费，由系统退出）
    BackHandler(enabled = navigator.canGoBack && route !is Route.LocationPicker) { navigator.pop() }
}
