/*
 * Resolves an entry token for the given store, saving it for later use and opening the D store
 * home tab, or shows a toast and stops when none is found.
 */
package com.pritarel.app.ui.customer

import android.content.Context
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.StoreAInfo
import com.pritarel.app.ui.nav.Route

/**
 * 「进入A店」：优先使用 StoreAInfo 自带的 qrToken；为空时再调用接口拉取（失败按空处理）；
 * 拿到 token 后写入 SharedPreferences(key=dLastStoreToken)，然后切换到 D 店主页 Tab。
 */
internal suspend fun DOrderDetailViewModel.enterStoreA(sa: StoreAInfo) {
    val token = sa.qrToken.ifBlank {
        // A failed request becomes an empty string, so network errors reach the same blank check
        // below instead of propagating.
        runCatching { customerApi.storeAToken(sa.id).token }.getOrDefault("")
    }
    if (token.isBlank()) {
        AppEvents.toast("未获取到进店凭证，请稍后重试")
        return
    }
    // 保存进店凭证
    ServiceLocator.appContext
        ?.getSharedPreferences("pritarel_d_store", Context.MODE_PRIVATE)
        ?.edit()
        ?.putString("dLastStoreToken", token)
        ?.apply()

    // Runs even if appContext is null, since the safe-call chain then skips saving without error.
    ServiceLocator.navigator.switchTab(Route.DStoreHome)
}
