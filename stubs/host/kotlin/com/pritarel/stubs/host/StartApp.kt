/*
 * STAND-IN — the host. This machine has no Android device; Robolectric is the host the app runs on.
 * This runner starts the backend replacement (stubs/backend), points AppConfig.BASE_URL at it, then
 * starts the app itself (CustomerApp, MainActivity and its real screens) and plays steps on it, one
 * a line: `tap <text>`, `type <n> <text>` (into the n-th text field, from 1), `back`, `wait <ms>`,
 * `shot [name]`. After each step it prints the visible texts; `shot` saves a PNG of the screen when
 * the graphics mode is NATIVE (x86), else says why not. README.md ("The start") tells how to run it.
 */
package com.pritarel.stubs.host

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.pritarel.customer.MainActivity
import com.pritarel.testing.BackendRule
import java.io.File
import java.nio.ByteBuffer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp")
class StartApp {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        println("backend replacement at ${backend.server.url}")
        if (native) {
            // NATIVE graphics set up their JNI class references on first use; done on this thread first,
            // so image decoding on Coil's threads doesn't do it there (a fatal "Class not found" otherwise).
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
        }
        settle(1500)
        show("start")
        steps().forEachIndexed { i, step ->
            val (verb, rest) = step.trim().split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "tap" -> app.onAllNodes(hasText(rest) and hasClickAction()).onFirstMatching().performClick()
                "type" -> rest.split(Regex("\\s+"), 2).let { (n, text) ->
                    app.onAllNodes(hasSetTextAction())[n.toInt() - 1].performTextInput(text)
                }
                "back" -> app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
                "wait" -> settle(rest.toLong())
                "shot" -> shot(i + 1, rest.ifBlank { "screen" })
                else -> error("unknown step: $step")
            }
            settle(800)
            show(step)
        }
    }

    private val native = GraphicsMode.Mode.NATIVE.name == System.getProperty("robolectric.graphicsMode")

    private fun androidx.compose.ui.test.SemanticsNodeInteractionCollection.onFirstMatching() =
        if (fetchSemanticsNodes().isNotEmpty()) get(0) else error("nothing to tap with that text")

    /** Steps from the file named by -Dhost.steps, or the text itself (steps split by '|' or new lines). */
    private fun steps(): List<String> {
        val arg = System.getProperty("host.steps").orEmpty()
        val text = File(arg).takeIf { arg.isNotBlank() && it.isFile }?.readText() ?: arg
        return text.split('\n', '|').map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
    }

    /** Lets the backend calls on IO threads finish and the UI settle. */
    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            app.waitForIdle()
        }
    }

    private fun show(step: String) {
        val texts = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            n.children.forEach(::walk)
        }
        app.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        println("── after: $step\n" + texts.filter { it.isNotBlank() }.joinToString(" | "))
    }

    private fun shot(n: Int, name: String) {
        if (!native) {
            println("(no PNG: graphics mode is not NATIVE on this machine)")
            return
        }
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        app.runOnUiThread { view.draw(Canvas(bitmap)) }
        val file = File(System.getProperty("host.shots", "target/screens"), "%02d-%s.png".format(n, name))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.absolutePath}")
    }
}
