/*
 * Animates the pager back one photo.
 */
package com.pritarel.app.ui.customer

import androidx.compose.foundation.pager.PagerState
import com.pritarel.app.data.model.DeliveryPhoto

suspend fun showPreviousPhoto(pager: PagerState, photos: List<DeliveryPhoto>) {
    // From page 0, the -1 is coerced back to 0.
    pager.animateScrollToPage((pager.currentPage - 1).coerceIn(photos.indices))
}
