/*
 * Compresses a camera photo on the IO dispatcher, then either shows a failure toast or adds the
 * single image to review tidx.
 */
package com.pritarel.app.ui.customer

import android.content.Context
import android.net.Uri
import com.pritarel.app.core.AppEvents
import com.pritarel.app.util.ImagePicking
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 拍照回调：把相机 Uri 压缩成 Data URI 后作为一张图加入该条评论。 */
suspend fun handleCameraResult(
    vm: DReviewViewModel,
    tidx: Int,
    context: Context,
    uri: Uri,
) {
    // Exceptions become null, so thrown errors and blank results both end in the toast.
    val u = withContext(Dispatchers.IO) { runCatching { ImagePicking.compressToDataUri(context, uri) }.getOrNull() }
    if (u.isNullOrBlank()) {
        AppEvents.toast("照片处理失败，请重试")
    } else {
        vm.addImages(tidx, listOf(u))
    }
}
