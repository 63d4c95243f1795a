/*
 * Return value for a Compose DisposableEffect. It holds the owner, observer and view model so that
 * dispose can undo the registration when the effect leaves composition or restarts.
 */
package com.pritarel.app.ui.customer.city

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * 页面离开时移除生命周期观察者，并通知 ViewModel 页面已隐藏。
 */
internal class CityPickDisposeEffect(
    val lifecycleOwner: LifecycleOwner,
    val observer: LifecycleEventObserver,
    val vm:CityPickViewModel
) : DisposableEffectResult {

    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        vm.onPageHidden()
    }
}
