/*
 * Sets up app-wide services once at process start: crash handling, image loading, the home view
 * model's context, and then the service locator.
 */
package com.pritarel.customer

import android.app.Application
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.customer.DStoreHomeViewModel
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.util.AppCoil
import com.pritarel.app.util.CrashGuard

/** 客户端 Application 入口。 */
class CustomerApp : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashGuard.install(this)
        AppCoil.install(this)
        DStoreHomeViewModel.setAppContextHolder(this)
        // The start route follows login state: DStoreHome when logged in, otherwise Login.
        ServiceLocator.init(this, "D") { state ->
            if (state.isLoggedIn) Route.DStoreHome else Route.Login
        }
    }
}
