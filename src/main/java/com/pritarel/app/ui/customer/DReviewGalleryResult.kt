/*
 * Compresses each picked image on the IO dispatcher, adds the successes to review tidx in one
 * call, and toasts about failures.
 */
package com.pritarel.app.ui.customer

import android.content.Context
import android.net.Uri
import com.pritarel.app.core.AppEvents
import com.pritarel.app.util.ImagePicking
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 图库多选回调：把每张图压缩成 Data URI 后一次性加入该条评论；
 * 逐张压缩失败的计数，最后一次性提示。
 */
suspend fun handleGalleryResult(
    vm: DReviewViewModel,
    tidx: Int,
    picked: List<Uri>,
    context: Context,
) {
    val datas = ArrayList<String>()
    var fail = 0
    withContext(Dispatchers.IO) {
        for (u in picked) {
            val d = runCatching { ImagePicking.compressToDataUri(context, u) }.getOrNull()
            if (d != null) datas.add(d) else fail++
        }
    }
    // An empty picked list also ends here with the failure toast.
    if (datas.isEmpty()) {
        AppEvents.toast("图片处理失败，请选择较小的图片")
    } else {
        // Example: five picked and two fail, so three are added and the toast counts 2.
        if (fail > 0) AppEvents.toast("${fail} 张图片过大已跳过")
        vm.addImages(tidx, datas)
    }
}
