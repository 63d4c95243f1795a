package com.pritarel.testing

import android.os.Looper
import com.pritarel.app.core.AppEvents
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until [done] holds (view models resume there after their IO calls); with
 * [stepMs] > 0 each turn also moves the looper's clock that far. Fails after [timeoutMs].
 */
fun runMainUntil(timeoutMs: Long, stepMs: Long = 0, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        val looper = shadowOf(Looper.getMainLooper())
        if (stepMs > 0) looper.idleFor(Duration.ofMillis(stepMs)) else looper.idle()
        Thread.sleep(5)
    }
}

/** The toasts sent since the last call. */
fun toasts(): List<String> = runBlocking {
    buildList { while (true) add(withTimeoutOrNull(50) { AppEvents.toasts.first() } ?: break) }
}
