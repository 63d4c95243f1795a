/*
 * Animates the pager one photo forward.
 */
package com.pritarel.app.ui.customer

import androidx.compose.foundation.pager.PagerState
import com.pritarel.app.data.model.DeliveryPhoto

suspend fun showNextPhoto(pager: PagerState, photos: List<DeliveryPhoto>) {
    // At the last photo, the clamp keeps the page where it is.
    pager.animateScrollToPage((pager.currentPage + 1).coerceIn(photos.indices))
}
