/*
 * Robolectric tests that run the API clients against BackendRule's backend and check their effects
 * on the session. They cover login followed by me, keyword store search, reading back an order
 * created from a package, a signature that moves an order only once, and error replies that carry
 * server messages, where a 401 also logs out.
 */
package com.pritarel.app.data.remote

import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.core.asLongOrZero
import com.pritarel.app.core.asStringOrEmpty
import com.pritarel.app.core.fieldOrNull
import com.pritarel.testing.BackendRule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackendApiTest {
    /**
     * Provides the backend with its seed data, SEED_PHONE and the login helper used below.
     */
    @get:Rule val backend = BackendRule()

    /**
     * Getters, so each use reads the current ServiceLocator field instead of one captured when the
     * test was constructed.
     */
    private val customer get() = ServiceLocator.customerApi
    private val orders get() = ServiceLocator.ordersApi

    @Test
    fun logInThenMeRefreshesTheSession() = runBlocking {
        backend.login()
        val s = ServiceLocator.session.state.value
        assertTrue(s.isLoggedIn)
        assertEquals(BackendRule.SEED_PHONE, s.user.fieldOrNull("phone").asStringOrEmpty())
        assertEquals(BackendRule.SEED_PHONE, ServiceLocator.tokenStore.phone)

        // me() runs after the profile update, so the session profile picks up the new name.
        customer.updateDProfile("小满", "/uploads/avatar-1.png", "")
        ServiceLocator.commonApi.me()
        assertEquals("小满", ServiceLocator.session.state.value.profile.fieldOrNull("name").asStringOrEmpty())
    }

    @Test
    fun listsStoresByKeyword() = runBlocking {
        // An empty keyword lists all three seeded stores, while "栖木" matches exactly one.
        assertEquals(3, customer.stores("").stores.size)
        val found = customer.stores("栖木").stores.single()
        assertEquals("qr-a12", found.qrToken)
    }

    @Test
    fun orderCreatedFromAPackageReadsBack() = runBlocking {
        backend.login()
        val qr = customer.storeQr("qr-a11")
        val pkg = qr.selfPackages.first()
        // The location is rebuilt from the package's first location as address and name, then
        // wrapped in a one-element array.
        val loc = buildJsonObject { put("address", pkg.locations[0].address); put("name", pkg.locations[0].name) }
        val res = customer.createSelfOrder(qr.store.id, pkg.id, "林小满", "13900001111", "", "2030-01-02 10:00", JsonArray(listOf(loc)))
        // The new id is read from the order object nested inside the raw JSON reply.
        val id = asLongOrZero(res.fieldOrNull("order").fieldOrNull("id"))

        val detail = orders.detail(id)
        assertEquals("pending_payment", detail.order.status)
        assertEquals(pkg.name, detail.order.packageName)
        assertEquals(qr.store.name, detail.order.storeAName)
        // The newly created order is expected first in the list.
        assertEquals(id, orders.list().list.first().id)
    }

    @Test
    fun signingAConfirmationMovesTheOrderOnce() = runBlocking {
        backend.login()
        // The signature is sent as a data URI, and the server stores it as an /uploads/ path.
        customer.signCompleteConfirm(1003, "林小满", "data:image/png;base64,iVBORw0KGgo=")

        val detail = orders.detail(1003)
        assertEquals("pending_select", detail.order.status)
        val signed = detail.confirmations.single { it.step == "confirm_complete" }
        assertTrue(signed.signatureImage.startsWith("/uploads/"))
        // A second signing fails with the server's message, showing the step moves the order only
        // once.
        val again = runCatching { customer.signCompleteConfirm(1003, "林小满", "data:image/png;base64,iVBORw0KGgo=") }
        assertEquals("该确认书已签署", again.exceptionOrNull()?.message)
    }

    @Test
    fun errorRepliesCarryTheServerMessageAndA401LogsOut() = runBlocking {
        val wrong = runCatching { ServiceLocator.commonApi.login(BackendRule.SEED_PHONE, "bad") }.exceptionOrNull()
        assertEquals("手机号或密码错误", wrong?.message)

        // Logs in locally with a token the server does not know, so the next call gets a 401.
        ServiceLocator.session.login("dropped-token", "林小满", BackendRule.SEED_PHONE, 1)
        val denied = runCatching { orders.list() }.exceptionOrNull() as ApiException
        assertEquals(401, denied.status)
        // The 401 must both clear the session and emit on AppEvents.unauthorized; the timeout
        // fails the test if no event arrives within one second.
        assertFalse(ServiceLocator.session.state.value.isLoggedIn)
        withTimeout(1_000) { AppEvents.unauthorized.first() }
        // Ends the block with Unit, so runBlocking returns Unit and the test method returns void
        // as JUnit requires.
        Unit
    }
}
