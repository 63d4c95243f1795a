/*
 * Exercises AppNavigator without Android. Each test builds its own navigator, changes the stack
 * with replaceRoot, push, pop, replace and switchTab, and then checks the entries in stack;
 * routes() reduces each entry to its route for these checks.
 */
package com.pritarel.app.ui.nav

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AppNavigatorTest {
    private fun AppNavigator.routes() = stack.value.map { it.route }

    @Test
    fun pushPopAndTheLastEntryStays() {
        val nav = AppNavigator()
        nav.replaceRoot(Route.DStoreHome)
        nav.push(Route.DOrderDetail(7))
        assertTrue(nav.canGoBack)
        assertEquals(Route.DOrderDetail(7), nav.currentEntry.route)
        nav.pop()
        // A pop on a stack that holds only the root leaves the root in place.
        nav.pop()
        assertEquals(listOf<Route>(Route.DStoreHome), nav.routes())
        assertFalse(nav.canGoBack)
    }

    @Test
    fun replaceRootDropsTheStackAndReplaceSwapsTheTop() {
        val nav = AppNavigator()
        nav.replaceRoot(Route.DStoreHome)
        nav.push(Route.DMine)
        nav.push(Route.DStoreOrder(storeAId = 1, storeAPackageId = 2))
        // replace swaps only the top entry (the store order), so the entries below are kept.
        nav.replace(Route.DOrderDetail(3))
        assertEquals(listOf(Route.DStoreHome, Route.DMine, Route.DOrderDetail(3)), nav.routes())
        nav.replaceRoot(Route.Login)
        assertEquals(listOf<Route>(Route.Login), nav.routes())
    }

    @Test
    fun uidsAreNeverReused() {
        val nav = AppNavigator()
        val seen = mutableSetOf<Long>()
        nav.replaceRoot(Route.DHome)
        seen += nav.currentEntry.uid
        repeat(3) {
            nav.push(Route.DOrderDetail(5))
            assertTrue(seen.add(nav.currentEntry.uid))
            // Each push gets a uid not seen before, even for the same route just popped.
            nav.pop()
        }
        nav.replaceRoot(Route.DHome)
        assertTrue(seen.add(nav.currentEntry.uid))
        // A second navigator's first entry must not get the uid this one just used.
        assertNotEquals(AppNavigator().apply { replaceRoot(Route.DHome) }.currentEntry.uid, nav.currentEntry.uid)
    }

    @Test
    fun switchTabKeepsTheRootEntryOfTheSameTab() {
        val nav = AppNavigator()
        nav.replaceRoot(Route.DStoreHome)
        val uid = nav.currentEntry.uid
        nav.push(Route.DOrderDetail(1))
        // Switching to the tab already at the root drops the pushed entries and keeps the root
        // entry with its original uid.
        nav.switchTab(Route.DStoreHome)
        assertEquals(listOf(AppNavigator.Entry(Route.DStoreHome, uid)), nav.stack.value)
        // A different tab replaces the whole stack with its own root.
        nav.switchTab(Route.DMine)
        assertEquals(listOf<Route>(Route.DMine), nav.routes())
    }
}
