package com.pritarel.testing

import com.pritarel.app.core.AppConfig
import com.pritarel.app.core.ServiceLocator
import com.pritarel.stubs.backend.BackendServer
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * Starts the backend replacement in-process on a free port and points [AppConfig.BASE_URL] at it
 * (CustomerApp has already initialised [ServiceLocator]); stops and clears after the test.
 * Use as `@get:Rule val backend = BackendRule()` in a Robolectric test, then [login] when needed.
 */
class BackendRule : ExternalResource() {
    lateinit var server: BackendServer
        private set

    override fun before() {
        server = BackendServer(0).start()
        System.setProperty(AppConfig.BASE_URL_PROPERTY, server.url)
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
