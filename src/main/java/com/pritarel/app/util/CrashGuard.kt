/*
 * Installs a default uncaught-exception handler that logs the stack and writes it to a file, then
 * forwards to the handler that was set before. install should run once, because a second call
 * would chain this handler onto itself.
 */
package com.pritarel.app.util

import android.app.Application
import android.util.Log
import java.io.File

/** 未捕获异常：记下堆栈（filesDir/crash.txt 与日志），再交给原有处理器。 */
object CrashGuard {
    fun install(app: Application) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            runCatching {
                Log.e("CrashGuard", "uncaught in ${thread.name}", e)
                // writeText overwrites, so the file holds only the latest crash.
                File(app.filesDir, "crash.txt").writeText("${System.currentTimeMillis()} ${thread.name}\n${Log.getStackTraceString(e)}")
            }
            // With no earlier handler, nothing more is called.
            previous?.uncaughtException(thread, e)
        }
    }
}
