/*
 * Holds the process-wide singletons. init must run first: it stores the application context and
 * role, builds TokenStore and then Session on top of it, and sets the navigator root from the
 * start-route function. Before init, tokenStore and session are uninitialized lateinits, so
 * homeRoute or any ApiClient request would throw.
 */
package com.pritarel.app.core

import android.content.Context
import com.pritarel.app.data.remote.Api
import com.pritarel.app.data.remote.CommonApi
import com.pritarel.app.data.remote.ConsumerApi
import com.pritarel.app.data.remote.CustomerApi
import com.pritarel.app.data.remote.OrdersApi
import com.pritarel.app.ui.nav.AppNavigator
import com.pritarel.app.ui.nav.Route

/** 应用级单例的入口；Application.onCreate 中调用 [init]。 */
object ServiceLocator {
    var appContext: Context? = null
        private set
    var role: String = ""
        private set
    lateinit var tokenStore: TokenStore
        private set
    lateinit var session: Session
        private set
    val navigator = AppNavigator()

    // 后端接口：每次调用时读取地址、令牌与会话，init 之后即可用；可替换（测试）。
    var customerApi = CustomerApi()
    var ordersApi = OrdersApi()
    var commonApi = CommonApi()
    var consumerApi = ConsumerApi()
    var api = Api()

    /**
     * Goes to Login until init supplies the app's own mapping from session state to route.
     */
    private var startRoute: (SessionState) -> Route = { Route.Login }

    fun init(context: Context, role: String, startRoute: (SessionState) -> Route) {
        // Prefers the application context so an Activity is not held for the process lifetime. It
        // falls back to the given context if that is null.
        val app = context.applicationContext ?: context
        appContext = app
        this.role = role
        this.startRoute = startRoute
        tokenStore = TokenStore(app)
        session = Session(tokenStore)
        navigator.replaceRoot(homeRoute())
    }

    /** 按当前登录状态得到的起始页（登录成功后进入）。 */
    fun homeRoute(): Route = startRoute(session.state.value)
}
