package com.pritarel.app.ui.customer

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.pritarel.app.core.AppEvents
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.SignedConfirmationRow
import com.pritarel.app.ui.nav.AppNavigator
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format

// This file holds a slice of the screen's file-level helpers: button and card
// content for the delivery and signature sections, plus the click handlers they
// use. The members below are declared elsewhere in the same file and are used here:
//   @Composable private fun CollapsibleHeader(title: String, expanded: Boolean, onToggle: () -> Unit)
//   private fun confirmTitleOf(step: String): String

private fun toggleDeliveryCard(model: DOrderDetailViewModel) {
    model.toggleCard("delivery")
}

private fun downloadDeliveryGroup(model: DOrderDetailViewModel, context: Context, item: OrderItem, groupName: String) {
    model.downloadDeliveries(context, item, groupName)
}

@Composable
private fun RowScope.SaveDeliveryButtonLabel(state: State<DOrderDetailViewModel.UiState>) {
    // The label follows savingDelivery, so it reads "保存中..." for as long as a save is in progress.
    Text(if (state.value.savingDelivery) "保存中..." else "保存本组", color = Pal.ink, fontSize = rpxText(24))
}

// Opens the photo viewer for a delivery group at the tapped photo.
private fun openDeliveryGroupAt(
    groupName: String,
    photos: List<DeliveryPhoto>,
    groupNameState: MutableState<String>,
    indexState: MutableState<Int>,
    photosState: MutableState<List<DeliveryPhoto>>,
    index: Int,
) {
    // The index is stored as given and is not checked against photos.size here.
    groupNameState.value = groupName
    indexState.value = index
    photosState.value = photos
}

// Opens the photo viewer for a delivery group at its first photo.
private fun openDeliveryGroup(
    groupName: String,
    photos: List<DeliveryPhoto>,
    groupNameState: MutableState<String>,
    indexState: MutableState<Int>,
    photosState: MutableState<List<DeliveryPhoto>>,
) {
    groupNameState.value = groupName
    indexState.value = 0
    photosState.value = photos
}

private fun copyCloudUrl(context: Context, url: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("cloudUrl", url))
    AppEvents.toast("链接已复制")
}

private fun downloadAllDeliveries(model: DOrderDetailViewModel, context: Context, item: OrderItem) {
    // Passes null where downloadDeliveryGroup passes a group name.
    model.downloadDeliveries(context, item, null)
}

private fun openAlbumDetail(navigator: AppNavigator, item: OrderItem) {
    navigator.push(Route.DAlbumDetail(item.id))
}

@Composable
private fun ColumnScope.ServiceConfirmationCardContent(model: DOrderDetailViewModel, state: State<DOrderDetailViewModel.UiState>) {
    // remember(model) keeps one lambda across recompositions, so CollapsibleHeader gets the same
    // onToggle until model changes.
    val onToggle = remember(model) { { toggleSignCard(model) } }
    // A missing "sign" entry in openMap counts as collapsed.
    CollapsibleHeader("服务确认书", state.value.openMap["sign"] ?: false, onToggle)
    if (state.value.openMap["sign"] ?: false) {
        Text(
            "以下为您已签署的服务确认书，作为服务完成与双方约定的凭证。",
            color = Pal.ink45,
            fontSize = rpxText(24),
            lineHeight = rpxText(38f),
        )
        // With no confirmations, only the intro text shows under the header.
        for (confirmation in state.value.confirmations) {
            // The title comes from the notice for this step when one is loaded, else from
            // confirmTitleOf.
            val title = state.value.notices[confirmation.step]?.title ?: confirmTitleOf(confirmation.step)
            SignedConfirmationRow(
                title,
                confirmation.signerName,
                Format.formatDateTime(confirmation.signedAt),
                confirmation.signatureImage,
            )
            // The version line shows only when noticeVersion has non-whitespace text.
            if (!confirmation.noticeVersion.isBlank()) {
                Text("签署条款版本：" + confirmation.noticeVersion, color = Pal.ink65, fontSize = rpxText(22))
            }
        }
    }
}

private fun toggleSignCard(model: DOrderDetailViewModel) {
    // This key must match the openMap["sign"] reads in ServiceConfirmationCardContent, or the
    // toggle won't open that card.
    model.toggleCard("sign")
}
