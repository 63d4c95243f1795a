package com.pritarel.testing

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pritarel.app.core.AppConfig
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.nav.Route
import com.pritarel.stubs.backend.BackendServer
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * Starts the backend replacement in-process on a free port, points [AppConfig.BASE_URL] at it and
 * inits [ServiceLocator] with the Robolectric application; stops and clears after the test.
 * Use as `@get:Rule val backend = BackendRule()` in a Robolectric test, then [login] when needed.
 */
class BackendRule : ExternalResource() {
    lateinit var server: BackendServer
        private set
    val url: String get() = server.url

    override fun before() {
        server = BackendServer(0).start()
        System.setProperty(AppConfig.BASE_URL_PROPERTY, server.url)
        val context = ApplicationProvider.getApplicationContext<Context>()
        ServiceLocator.init(context, "D") { if (it.isLoggedIn) Route.DStoreHome else Route.Login }
    }

    override fun after() {
        server.stop()
        System.clearProperty(AppConfig.BASE_URL_PROPERTY)
    }

    /** Logs in through the real `commonApi.login`, as the seed customer by default. */
    fun login(phone: String = SEED_PHONE, password: String = SEED_PASSWORD) = runBlocking {
        ServiceLocator.commonApi.login(phone, password)
    }

    companion object {
        const val SEED_PHONE = "13800000001"
        const val SEED_PASSWORD = "123456"
    }
}
