/*
 * Loads the store for a scanned QR token and fills the order state. A revision snapshot guards it,
 * so a response that arrives after a newer store load changes nothing.
 */
package com.pritarel.app.ui.customer

import com.pritarel.app.core.ServiceLocator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun DSelfOrderViewModel.loadStoreByQr(token: String, revision: Long) {
    try {
        val result = ServiceLocator.customerApi.storeQr(token)
        if (revision != storeRevision) return
        // A package is preselected only when exactly one exists. With zero or several packages,
        // for example two, both ids stay 0L.
        val firstPackageId = result.packages.singleOrNull()?.id ?: 0L
        _state.update {
            it.copy(
                loading = false,
                store = result.store,
                open = result.open,
                packages = result.packages,
                submitPackageId = firstPackageId,
                selectedId = firstPackageId
            )
        }
        syncLocations(result.packages.singleOrNull())
        recognizeCurrentEvidence()
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        if (revision == storeRevision) {
            _state.update { it.copy(loading = false, loadError = cause.message ?: "门店加载失败，请重试") }
        }
    }
}
