/*
 * Unit tests for the JSON helpers on one fixed object: present fields of each type, missing keys
 * and null receivers, and explicit JSON nulls.
 */
package com.pritarel.app.core

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class JsonHelpersTest {
    /**
     * The object holds a numeric string, an integer, a decimal, an explicit null and a nested
     * object, one for each path tested.
     */
    private val o = AppJson.parseToJsonElement(
        """{"name":"小满","price":"12.5","count":3,"lat":30.25,"gone":null,"sub":{"a":1}}""",
    ) as JsonObject

    @Test
    fun presentFields() {
        assertEquals("小满", o.fieldOrNull("name").asStringOrEmpty())
        assertEquals("3", asStringOrEmpty(o.fieldOrNull("count")))
        // A number written as a string still reads as a double.
        assertEquals(12.5, asDoubleOrZero(o.fieldOrNull("price")), 0.0)
        assertEquals(30.25, o.fieldOrNull("lat").asDoubleOrZero(), 0.0)
        assertEquals(3L, asLongOrZero(o.fieldOrNull("count")))
        // A decimal read as an int is truncated, so 30.25 gives 30.
        assertEquals(30, asIntOrZero(o.fieldOrNull("lat")))
        assertEquals(1, asIntOrZero(o.fieldOrNull("sub").fieldOrNull("a")))
    }

    @Test
    fun absentFieldsAndNullReceivers() {
        assertNull(o.fieldOrNull("missing"))
        assertNull((null as JsonObject?).fieldOrNull("name"))
        // fieldOrNull on a primitive gives null instead of throwing.
        assertNull(o.fieldOrNull("name").fieldOrNull("x"))
        assertEquals("", o.fieldOrNull("missing").asStringOrEmpty())
        assertEquals(0.0, asDoubleOrZero(o.fieldOrNull("missing")), 0.0)
        assertEquals(0L, asLongOrZero(null))
    }

    @Test
    fun nullFieldsStayJsonNull() {
        // An explicit null comes back as JsonNull rather than Kotlin null, so callers can tell a
        // null field from a missing one.
        assertSame(JsonNull, o.fieldOrNull("gone"))
        assertNull(asStringOrNull(o.fieldOrNull("gone")))
        assertEquals("", asStringOrEmpty(o.fieldOrNull("gone")))
        assertEquals(0, asIntOrZero(o.fieldOrNull("gone")))
        // An object is not a string, so asStringOrNull gives null.
        assertNull(asStringOrNull(o.fieldOrNull("sub")))
    }
}
