package com.pritarel.app.ui.customer

import androidx.compose.runtime.MutableState
import com.pritarel.app.data.model.DeliveryPhoto

// Setters that write new values into the screen's Compose state holders.

private fun setSelectedText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setNoteText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setPhotoList(state: MutableState<List<DeliveryPhoto>>, list: List<DeliveryPhoto>) {
    // Swapping in a whole new list is what notifies Compose; editing the old list in place would
    // not recompose readers.
    state.value = list
}

private fun setInputText(state: MutableState<String>, s: String) {
    state.value = s
}
