/*
 * Registers the app-wide Coil image loader, which fetches over OkHttp. install must run before the
 * first image request so that this factory is the one used.
 */
package com.pritarel.app.util

import android.app.Application
import coil3.ImageLoader as CoilImageLoader
import coil3.SingletonImageLoader
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import okhttp3.OkHttpClient

/** 全局 Coil 图片加载器，网络经 OkHttp。 */
object AppCoil {
    fun install(app: Application) {
        SingletonImageLoader.setSafe { context ->
            CoilImageLoader.Builder(context)
                .components { add(OkHttpNetworkFetcherFactory(callFactory = { OkHttpClient() })) }
                .build()
        }
    }
}
