/*
 * Compresses a picked image to a data URI on the IO dispatcher and writes it into the shot of the
 * given kind. The storeVersion and shotVersion snapshots are checked against storeRevision and
 * shotRevisions[kind], so a result from an outdated store or a superseded pick is dropped without
 * a message.
 */
package com.pritarel.app.ui.customer

import android.content.Context
import android.net.Uri
import com.pritarel.app.core.AppEvents
import com.pritarel.app.util.ImagePicking
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun DSelfOrderViewModel.handlePickedImage(
    storeVersion: Long,
    shotVersion: Long,
    kind: String,
    context: Context,
    uri: Uri
) {
    // Only the still-current store and pick for this shot may clear its processing flag.
    fun clearProcessing() {
        if (storeVersion != storeRevision) return
        val expectedShotVersion = shotRevisions[kind] ?: return
        if (shotVersion != expectedShotVersion) return
        _state.update { it.copy(processingShots = it.processingShots - kind) }
        recognizeCurrentEvidence()
    }

    try {
        val dataUrl = withContext(Dispatchers.IO) { ImagePicking.compressToDataUri(context, uri, 400_000) }
        // Compression suspends, so the store or this shot's pick may have been replaced meanwhile.
        // Recheck before touching state.
        if (storeVersion != storeRevision) return
        val expectedShotVersion = shotRevisions[kind] ?: return
        if (shotVersion != expectedShotVersion) return
        if (dataUrl == null) {
            AppEvents.toast("图片读取失败，请换一张试试")
        } else {
            _state.update { current ->
                current.copy(
                    shots = current.shots.map { shot ->
                        if (shot.kind == kind) shot.copy(url = dataUrl, filled = true) else shot
                    }
                )
            }
        }
    } catch (cause: CancellationException) {
        // Rethrown so cancellation still propagates instead of being reported as a read failure.
        throw cause
    } catch (_: Exception) {
        if (storeVersion == storeRevision) {
            val expectedShotVersion = shotRevisions[kind]
            if (expectedShotVersion != null && shotVersion == expectedShotVersion) {
                AppEvents.toast("图片读取失败，请重新上传")
            }
        }
    } finally {
        // Runs after success, a null result, an error or cancellation, so a current pick never
        // keeps its processing flag.
        clearProcessing()
    }
}
