package com.pritarel.app.ui.customer

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pritarel.app.data.model.OrderDeliveries
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.OutlineButton
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.nav.AppNavigator
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

// Delivery card of the order detail screen: a collapsible section with the negative and
// retouched photo groups, their preview grids, the cloud drive link, the download actions
// and the album link.
@Composable
private fun ColumnScope.DOrderDetailCardBody(
    model: DOrderDetailViewModel,
    deliveries: OrderDeliveries,
    cloudLink: String,
    context: Context,
    item: OrderItem,
    state: State<DOrderDetailUiState>,
    previewTitle: MutableState<*>,
    previewPhotos: MutableState<*>,
    previewIndex: MutableState<*>,
    navigator: AppNavigator,
) {
        CollapsibleHeader(
            "底片与精修",
            state.value.openMap["delivery"] ?: false,
            { toggleDeliverySection(model) },
        )
        // A missing "delivery" entry in openMap counts as collapsed, so the section starts closed
        // until toggled.
        if (state.value.openMap["delivery"] ?: false) {
            if (state.value.savingDelivery) {
                Text(
                    state.value.savingText.takeIf { !it.isNullOrBlank() } ?: "保存中...",
                    fontSize = rpxText(24), color = Pal.teal,
                )
            }

            // This message and the next are mutually exclusive on cloudLink. With no photos but a
            // link, only the cloud drive hint shows.
            if (deliveries.isEmpty() && cloudLink.isNullOrBlank()) {
                Text(
                    "摄影店/修图师尚未上传底片与精修成品，上传后会显示在这里，并自动归档到「我的相册」。",
                    fontSize = rpxText(24), color = Pal.ink55, lineHeight = rpxText(38f),
                )
            }

            if (deliveries.isEmpty() && !cloudLink.isNullOrBlank()) {
                Text(
                    "摄影师选择了网盘交付，请复制链接到电脑/手机浏览器下载原图。",
                    fontSize = rpxText(24), color = Pal.ink45, lineHeight = rpxText(36f),
                )
            }

            // Groups always render negatives before retouched. The key picks the photo list and is
            // passed to the single-group download, and the label is reused as the preview title
            // and in the button texts.
            listOf("negative" to "底片", "retouched" to "精修成品").forEach { (key, label) ->
                val photos = if (key == "negative") deliveries.negative else deliveries.retouched
                // An empty group renders nothing, not even its header.
                if (photos.isNotEmpty()) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = rpx(16)),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("$label（${photos.size}）", fontSize = rpxText(26), color = Pal.ink, fontWeight = FontWeight.SemiBold)
                        // Disabled while a save is running, like the download-all button, so no
                        // second download starts alongside it.
                        TextButton(
                            onClick = { onDownloadOne(model, context, item, key) },
                            enabled = !state.value.savingDelivery,
                            modifier = Modifier.heightIn(min = 48.dp),
                        ) {
                            downloadButtonLabel(state)
                        }
                    }
                    DeliveryPreviewGrid(
                        photos,
                        label,
                        { index ->
                            onPreviewSelected(label, photos, previewTitle, previewPhotos, previewIndex, index)
                        },
                    )
                    OutlineButton(
                        text = "浏览全部$label（${photos.size} 张）",
                        modifier = Modifier.padding(top = rpx(16)).heightIn(min = 48.dp),
                        onClick = { onOpenAllPreviews(label, photos, previewTitle, previewPhotos, previewIndex) },
                    )
                    Text(
                        "点图进入整组浏览，可切换原图并保存单张",
                        fontSize = rpxText(22), color = Pal.ink65,
                        modifier = Modifier.padding(top = rpx(12), bottom = rpx(16)),
                    )
                }
            }

            if (!cloudLink.isNullOrBlank()) {
                Spacer(Modifier.height(rpx(16)))
                Text("网盘链接", fontSize = rpxText(26), color = Pal.ink, fontWeight = FontWeight.SemiBold)
                // The shown link is cut to two lines, but the copy action below always copies the
                // full cloudLink.
                Text(
                    cloudLink,
                    fontSize = rpxText(22), color = Pal.teal,
                    modifier = Modifier.padding(top = rpx(6)),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(rpx(10)))
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(rpx(999))).background(Pal.ink02).clickable { copyLink(context, cloudLink) }
                        .padding(horizontal = rpx(28), vertical = rpx(14)),
                ) {
                    Text("复制链接", fontSize = rpxText(24), color = Pal.ink)
                }
            }

            // Download-all appears only when there are photos. A link-only delivery offers just
            // the copy action.
            if (!deliveries.isEmpty()) {
                Spacer(Modifier.height(rpx(20)))
                PrimaryButton(
                    text = if (state.value.savingDelivery) {
                        // Same fallback as the progress line above: a null or blank savingText
                        // shows "保存中...".
                        state.value.savingText.takeIf { !it.isNullOrBlank() } ?: "保存中..."
                    } else {
                        "全部下载（${deliveries.negative.size + deliveries.retouched.size} 张）"
                    },
                    enabled = !state.value.savingDelivery,
                    onClick = { downloadAll(model, context, item) },
                )
                Text("照片仅为预览，点击下载为原图；网盘链接（如阿里云盘）内也是原图", modifier = Modifier.fillMaxWidth().padding(top = rpx(12)), fontSize = rpxText(22), color = Pal.ink45, textAlign = TextAlign.Center)
            }

            // The album link also appears for a completed order with no photos and no link, so it
            // can show beside the "not uploaded yet" message.
            val showAlbumEntry = item.status == "completed" || !deliveries.isEmpty() || !cloudLink.isNullOrBlank()
            if (showAlbumEntry) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = rpx(20)),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    ActionLink(
                        text = "照片已归档到「我的相册」›",
                        onClick = { openAlbum(navigator, item) }
                    )
                }
            }
    }
}
