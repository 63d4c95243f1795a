package com.pritarel.app.ui.customer

import androidx.compose.foundation.relocation.BringIntoViewRequester

/** Bring a tapped stage into view, looked up by its target key and then by its label. */
suspend fun scrollToStage(
    stageRequests: Map<String, BringIntoViewRequester>,
    target: String,
    label: String,
) {
    // The target key wins over the label. If neither is registered nothing happens, and any thrown
    // error is caught.
    runCatching { (stageRequests[target] ?: stageRequests[label])?.bringIntoView() }
}
