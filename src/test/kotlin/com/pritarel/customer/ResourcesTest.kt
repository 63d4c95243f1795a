/*
 * Pins the generated resource ids of the app name and of a drawable in the shared module to fixed
 * values, and checks that both resolve: the string to its text and the drawable to its size in dp.
 */
package com.pritarel.customer

import android.content.Context
import android.util.DisplayMetrics
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun appNameAndASharedDrawableByTheirGivenIds() {
        assertEquals(0x7f0d001e, R.string.app_name)
        assertEquals("逐梦", context.getString(R.string.app_name))
        assertEquals(0x7f070083, com.pritarel.shared.R.drawable.tab_home)
        val d = context.getDrawable(com.pritarel.shared.R.drawable.tab_home)
        assertNotNull(d)
        // Converts intrinsic pixels back to dp, e.g. at 320 dpi a 96 px width gives 96 × 160 / 320
        // = 48.
        assertEquals(48, d!!.intrinsicWidth * DisplayMetrics.DENSITY_DEFAULT / context.resources.displayMetrics.densityDpi)
    }
}
