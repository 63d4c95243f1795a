/*
 * STAND-IN — the host. This machine has no Android device; Robolectric is the host the app runs on.
 * This runner starts the backend replacement (stubs/backend), points AppConfig.BASE_URL at it, then
 * starts the app itself (CustomerApp, MainActivity and its real screens) and plays steps on it, one
 * a line, as a person does on a device:
 *   `tap <text>`            taps what shows or is described by that text, scrolled into view first;
 *   `type <n> [text]`       replaces the n-th text field's text (from 1); without text, empties it;
 *   `swipe [text] [dir]`    swipes up/down/left/right (up by default) across the page, or across
 *                           what shows that text (a list, a signature pad);
 *   `pick <image file>`     answers the photo picker or camera that the app has just opened;
 *   `allow`                 grants the permission that the app has just asked for, as a person
 *                           who taps "allow" in the system's dialog; any other step refuses it first;
 *   `back`, `wait <ms>`, `shot [name]`.
 * While it settles or waits, the app's clocks move as far as the time waited. After each step it
 * prints the visible texts, and the files the device's gallery (DeviceGallery) got; `shot` saves a
 * PNG of the screen when the graphics mode is NATIVE (x86), else says why not. README.md ("The
 * start") tells how to run it. What needs a device or AMap's servers has stand-ins, installed as
 * Robolectric shadows: DevicePosition (the location fix), PlaceServer (reverse geocoding and place
 * search) and QrDecoder (ML Kit's barcode decoder).
 */
package com.pritarel.stubs.host

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeUp
import com.pritarel.customer.MainActivity
import com.pritarel.testing.BackendRule
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity

// 320dp wide, Robolectric's default: wider windows never settle a Compose dialog that holds a text
// field under Robolectric (robolectric/robolectric#8460), so such dialogs would freeze the start.
@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w320dp-h760dp",
    shadows = [DevicePosition::class, PlaceServer.Geocoding::class, PlaceServer.PoiSearching::class, QrDecoder::class],
)
class StartApp {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    private val gallery = File(System.getProperty("host.gallery", "target/gallery"))
    private val galleryShown = mutableSetOf<String>()
    /** The permission request that the system's dialog shows, unanswered yet. */
    private var asking: ShadowActivity.IntentForResult? = null

    @Test
    fun start() {
        println("backend replacement at ${backend.server.url}")
        if (native) {
            // NATIVE graphics set up their JNI class references on first use; done on this thread first,
            // so image decoding on Coil's threads doesn't do it there (a fatal "Class not found" otherwise).
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
        }
        gallery.deleteRecursively()
        DeviceGallery.folder = gallery
        Robolectric.setupContentProvider(DeviceGallery::class.java, MediaStore.AUTHORITY)
        settle(1500)
        show("start")
        steps().forEachIndexed { i, step ->
            val (verb, rest) = step.trim().split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
            if (verb != "allow" && asking != null) answerPermission(grant = false)
            when (verb) {
                "tap" -> inView((hasText(rest) or hasContentDescription(rest)) and hasClickAction()).performClick()
                "type" -> rest.split(Regex("\\s+"), 2).let { words ->
                    val field = app.onAllNodes(hasSetTextAction())[words[0].toInt() - 1]
                    runCatching { field.performScrollTo() }
                    if (words.size > 1) field.performTextReplacement(words[1]) else field.performTextClearance()
                }
                "swipe" -> swipe(rest)
                "pick" -> pick(File(rest))
                "allow" -> answerPermission(grant = true)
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

    private fun SemanticsNodeInteractionCollection.onFirstMatching(what: String) =
        if (fetchSemanticsNodes().isNotEmpty()) get(0) else error("nothing to $what with that text")

    /**
     * The first node that [matcher] finds, brought into view as a person scrolls to it: a lazy list
     * composes only what shows, so each list is scrolled to it first when nothing matches yet.
     */
    private fun inView(matcher: SemanticsMatcher, what: String = "tap"): SemanticsNodeInteraction {
        val lists = app.onAllNodes(hasScrollToNodeAction())
        for (i in 0 until lists.fetchSemanticsNodes().size) {
            if (app.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()) break
            runCatching { lists[i].performScrollToNode(matcher) }
        }
        return app.onAllNodes(matcher).onFirstMatching(what).also { runCatching { it.performScrollTo() } }
    }

    /** `swipe [text] [up|down|left|right]`: across what shows the text, or across the page. */
    private fun swipe(rest: String) {
        val words = rest.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val given = words.lastOrNull()?.takeIf { it in setOf("up", "down", "left", "right") }
        val direction = given ?: "up"
        val text = (if (given != null) words.dropLast(1) else words).joinToString(" ")
        val target = if (text.isNotEmpty()) inView(hasText(text) or hasContentDescription(text), "swipe") else {
            // the page: its largest scrolling part, else the whole window
            val scrolling = app.onAllNodes(hasScrollAction())
            scrolling.fetchSemanticsNodes().withIndex().maxByOrNull { it.value.size.width * it.value.size.height }
                ?.let { scrolling[it.index] } ?: app.onAllNodes(isRoot())[0]
        }
        target.performTouchInput {
            when (direction) {
                "up" -> swipeUp()
                "down" -> swipeDown()
                "left" -> swipeLeft()
                else -> swipeRight()
            }
        }
    }

    /**
     * Answers the photo picker or camera that the app has just opened with [image], as the device
     * would: the camera writes it where the app asked; the picker hands over its address.
     */
    private fun pick(image: File) {
        require(image.isFile) { "no image at $image" }
        val activity = shadowOf(app.activity)
        val asked = activity.nextStartedActivityForResult?.intent ?: error("no picker or camera is open")
        val answer = if (asked.action == MediaStore.ACTION_IMAGE_CAPTURE) {
            @Suppress("DEPRECATION") val out = asked.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            app.activity.contentResolver.openOutputStream(out)!!.use { image.inputStream().copyTo(it) }
            null
        } else {
            Intent().setData(Uri.fromFile(image.absoluteFile))
        }
        app.runOnUiThread { activity.receiveResult(asked, Activity.RESULT_OK, answer) }
    }

    /**
     * Answers the permission request that the app made, as a person does in the system's dialog:
     * [grant] allows what it asked for, else it is refused.
     */
    private fun answerPermission(grant: Boolean) {
        val asked = asking ?: error("no permission is asked for")
        asking = null
        val names = asked.permissions
        if (grant) shadowOf(app.activity.application).grantPermissions(*names)
        val results = IntArray(names.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
        println((if (grant) "allowed: " else "refused: ") + names.joinToString())
        app.runOnUiThread { shadowOf(app.activity).receiveResult(asked.intent, Activity.RESULT_OK, answer) }
        app.waitForIdle()
    }

    private val ShadowActivity.IntentForResult.permissions
        get() = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty()

    /** Steps from the file named by -Dhost.steps, or the text itself (steps split by '|' or new lines). */
    private fun steps(): List<String> {
        val arg = System.getProperty("host.steps").orEmpty()
        val text = File(arg).takeIf { arg.isNotBlank() && it.isFile }?.readText() ?: arg
        return text.split('\n', '|').map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
    }

    /**
     * Lets the backend calls on IO threads finish and the UI settle, moving the app's clocks (the
     * main looper's and Compose's) as far as the time that passes, [ms] in all.
     */
    private fun settle(ms: Long) {
        val start = System.currentTimeMillis()
        var moved = 0L
        do {
            Thread.sleep(50)
            val due = minOf(System.currentTimeMillis() - start, ms) - moved
            if (due > 0) {
                moved += due
                app.mainClock.advanceTimeBy(due)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(due))
            }
            app.waitForIdle()
        } while (moved < ms)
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
        val activity = shadowOf(app.activity)
        if (activity.peekNextStartedActivityForResult()?.intent?.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
            asking = activity.nextStartedActivityForResult
        }
        asking?.let { println("asks for ${it.permissions.joinToString()}: `allow` grants it, another step refuses it") }
        val saved = gallery.list().orEmpty().sorted().filter { galleryShown.add(it) }
        if (saved.isNotEmpty()) println("gallery got: " + saved.joinToString { "$it (${File(gallery, it).length()} bytes)" })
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
