/*
 * Robolectric test that a login survives running ServiceLocator.init again with the same context,
 * and that clearing it sends the next init back to the login route.
 */
package com.pritarel.app.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pritarel.app.ui.nav.Route
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServiceLocatorTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Start-route rule passed to init: a logged-in session lands on DStoreHome, any other on
     * Login.
     */
    private val start: (SessionState) -> Route = { if (it.isLoggedIn) Route.DStoreHome else Route.Login }

    @Test
    fun loginIsKeptAcrossANewInit() {
        ServiceLocator.init(context, "D", start)
        // Without a stored login, the first init puts only Login on the stack.
        assertEquals(listOf<Route>(Route.Login), ServiceLocator.navigator.stack.value.map { it.route })
        ServiceLocator.session.login("tok-1", "小满_7", "13800000001", 9)
        ServiceLocator.session.setUser(JsonObject(mapOf("phone" to JsonPrimitive("13800000001"))), null)

        // The second init has to rebuild the session, token store and stack from persisted data
        // for the checks below to pass.
        ServiceLocator.init(context, "D", start)
        val s = ServiceLocator.session.state.value
        assertTrue(s.isLoggedIn)
        assertEquals("13800000001", s.user.fieldOrNull("phone").asStringOrEmpty())
        assertEquals("tok-1", ServiceLocator.tokenStore.token)
        assertEquals(9L, ServiceLocator.tokenStore.dstoreId())
        // The stack is replaced rather than appended to, so only one entry remains.
        assertEquals(listOf<Route>(Route.DStoreHome), ServiceLocator.navigator.stack.value.map { it.route })

        ServiceLocator.session.clearLogin()
        ServiceLocator.init(context, "D", start)
        assertFalse(ServiceLocator.session.state.value.isLoggedIn)
        // After clearLogin and another init, homeRoute falls back to Login.
        assertEquals(Route.Login, ServiceLocator.homeRoute())
    }
}
