package com.pritarel.app.ui.customer

import kotlinx.coroutines.delay

/** Auto-refresh the order: loads immediately, then reloads every 20s. */
suspend fun autoRefreshOrder(vm: DOrderDetailViewModel, orderId: Long) {
    vm.load(orderId)
    // Never returns on its own; cancelling the coroutine, which interrupts delay, is the only
    // exit.
    while (true) { delay(20_000); vm.load(orderId, true) }
}
