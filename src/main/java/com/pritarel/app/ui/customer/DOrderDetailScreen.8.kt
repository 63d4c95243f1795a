package com.pritarel.app.ui.customer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.pritarel.app.ui.components.ModalInput
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

@Composable
fun DOrderDetailScreen(
    model: DOrderDetailViewModel,
    onBack: () -> Unit,
    onChat: (orderId: String, partnerId: String, partnerName: String) -> Unit,
) {
    // Each new uiState triggers recomposition, and every branch below reads from this one
    // snapshot.
    val uiState by model.uiState.collectAsState()

    var previewImageUrl by remember { mutableStateOf<String?>(null) }
    var showImagePreview by remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
    ) {
        item {
            CardBox {
                CollapsibleHeader(
                    "我的评价",
                    uiState.openMap["myReviews"] == true
                ) { model.toggleMyReviews() }

                // A missing "myReviews" key counts as closed, so the section stays collapsed until
                // toggleMyReviews sets it.
                if (uiState.openMap["myReviews"] == true) {
                    uiState.visibleReviews.forEach { review ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = rpx(14)),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = review.targetLabel,
                                color = Pal.ink,
                                fontSize = rpxText(26),
                                fontWeight = FontWeight.SemiBold
                            )
                            // The name and its gap are left out when blank, so the label never has
                            // a dangling spacer after it.
                            if (review.targetName.isNotBlank()) {
                                Spacer(Modifier.width(rpx(12)))
                                Text(
                                    text = review.targetName,
                                    color = Pal.ink45,
                                    fontSize = rpxText(24)
                                )
                            }
                            // The weighted spacer takes the leftover width, which pins the stars
                            // to the right edge whatever the label lengths.
                            Spacer(Modifier.weight(1f))
                            StarRow(review.stars, rpxText(24))
                        }
                    }

                    // This row appears whenever the section is open, even if both review lists are
                    // empty.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { model.toggleReviewExpanded() }
                            .padding(top = rpx(20)),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The label and the arrow both come from reviewExpanded, so they always
                        // switch together.
                        Text(
                            text = if (uiState.reviewExpanded) "收起评价" else "更多评价",
                            color = Pal.ink65,
                            fontSize = rpxText(26)
                        )
                        Spacer(Modifier.width(rpx(8)))
                        Text(
                            text = if (uiState.reviewExpanded) "▲" else "▼",
                            color = Pal.ink45,
                            fontSize = rpxText(20)
                        )
                    }

                    // Expanded reviews are added below the toggle row. The visibleReviews rows
                    // above it stay in place.
                    if (uiState.reviewExpanded) {
                        uiState.expandedReviews.forEach { review ->
                            ReviewExpandItem(review) { url ->
                                previewImageUrl = url
                                showImagePreview = true
                            }
                        }
                    }

                    // Because this state is remembered inside the open-section branch, collapsing
                    // the section drops it. The follow-up dialog then closes, and reopening the
                    // section starts with the dialog hidden.
                    var addingReview by remember { mutableStateOf(false) }

                    // A follow-up is offered only for reviewed orders that have none yet.
                    val canAddFollowUp = uiState.followUpText.isBlank() &&
                        uiState.expandedReviews.isNotEmpty() &&
                        uiState.order?.status in listOf("pending_review", "completed")

                    // A stored follow-up and the add link never show together. Non-blank text is
                    // displayed read-only, and canAddFollowUp already requires it to be blank.
                    if (uiState.followUpText.isNotBlank()) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = rpx(16))
                                .background(Pal.ink02, RoundedCornerShape(rpx(12)))
                                .padding(horizontal = rpx(20), vertical = rpx(16)),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                text = "我的追评",
                                color = Pal.ink45,
                                fontSize = rpxText(22)
                            )
                            Spacer(Modifier.height(rpx(6)))
                            Text(
                                text = uiState.followUpText,
                                color = Pal.ink68,
                                fontSize = rpxText(24)
                            )
                        }
                    } else if (canAddFollowUp) {
                        Text(
                            text = "＋ 追加评价",
                            modifier = Modifier
                                .clickable { addingReview = true }
                                .padding(top = rpx(14), bottom = rpx(6)),
                            color = Pal.amber,
                            fontSize = rpxText(24),
                            fontWeight = FontWeight.SemiBold
                        )
                    }

                    if (addingReview) {
                        ModalInput(
                            "追加评价",
                            "追评将展示在订单评价下方，提交后不可修改。",
                            "写下这段服务的补充体验",
                            { text ->
                                model.submitFollowUp(text)
                                // The dialog closes as soon as submitFollowUp returns. The link
                                // disappears only once uiState carries non-blank followUpText.
                                addingReview = false
                            },
                            { addingReview = false },
                            true,
                            "请填写追评内容",
                            "提交"
                        )
                    }
                }
            }
        }
    }
}
