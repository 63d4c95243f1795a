/*
 * Shows the signed-in customer's submitted reviews, with pull-to-refresh, retry, loading and empty
 * states, and a full-screen image preview. DMyReviewsScreen reads the view model's state, starts a
 * load on entry and again on refresh or retry, and passes each review row to ReviewCard. Tapping
 * an image stores its URL in a local preview state, which shows ImagePreview until it is closed.
 * ReviewCard draws one review: a target chip, a five-star rating, star chips per dimension, text,
 * images, an order line, and the merchant reply or a placeholder.
 */
package com.pritarel.app.ui.customer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.ImagePreview
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.components.SectionTitle
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

@Composable
fun DMyReviewsScreen(entryUid: Long) {
    // The key includes entryUid, so each uid gets its own view model instance in the store instead
    // of reusing another entry's reviews.
    val vm: DMyReviewsViewModel = viewModel(key = "d-my-reviews-$entryUid")
    val state = vm.state.collectAsState()
    val nav = ServiceLocator.navigator
    // Holds the URL of the image shown full-screen. Null means no preview is open. The value
    // survives recomposition only, not a configuration change.
    val preview = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }

    // The value is copied into a local val so the null check can smart-cast it. A MutableState
    // property cannot be smart-cast.
    val previewedImage = preview.value
    if (previewedImage != null) {
        ImagePreview(url = previewedImage, onClose = { preview.value = null })
    }

    // The back action pops the shared navigator.
    PageScaffold("我的评价", true, { nav.pop() }, false) {
        // The number comes from state.count, not from the size of the loaded list.
        SectionTitle("我的评价（${state.value.count}）")
        // Retry calls the same load as the initial effect and the pull-to-refresh.
        DRefreshStatus(
            refreshing = state.value.refreshing,
            error = state.value.loadError,
            hasContent = state.value.reviews.isNotEmpty(),
            onRetry = { vm.load() },
        )
        // weight(1f) lets the list take the height left below the title and status.
        DRefreshContainer(
            refreshing = state.value.refreshing,
            onRefresh = { vm.load() },
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
            // The spinner appears only while loading with no rows, so a reload keeps the current
            // rows visible. The empty state requires a blank error, so loading=false, no rows and
            // loadError="timeout" leave only the trailing spacer, and the error is shown by
            // DRefreshStatus.
            if (state.value.loading && state.value.reviews.isEmpty()) {
                item { ListLoadingState(modifier = Modifier.fillMaxSize()) }
            } else if (state.value.reviews.isEmpty() && state.value.loadError.isBlank()) {
                item { EmptyState(modifier = Modifier.padding(vertical = rpx(80))) }
            } else {
                // Items are keyed by review id, so rows keep their identity across reloads.
                // LazyColumn rejects duplicate keys, so ids must be unique.
                items(state.value.reviews.size, key = { state.value.reviews[it].id }) { i -> ReviewCard(state.value.reviews[i], onPreview = { preview.value = it }) }
            }
            // This spacer is added in every branch, after any rows.
            item { Spacer(modifier = Modifier.height(rpx(24))) }
            }
        }
    }
}

@Composable
private fun ReviewCard(row: DMyReviewsViewModel.ReviewRow, onPreview: (String) -> Unit) {
    // Color(...) reads the stored value as a packed ARGB color. The chip's text and its faint
    // background both use it.
    val targetColor = Color(row.targetColor)
    CardBox(modifier = Modifier.padding(horizontal = rpx(24), vertical = rpx(24))) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A corner radius far larger than the chip's height rounds its ends fully into a pill.
            Box(
                modifier = Modifier
                    .background(targetColor.copy(alpha = 0.08235294f), RoundedCornerShape(rpx(999)))
                    .padding(horizontal = rpx(20), vertical = rpx(6)),
            ) {
                Text(
                    row.targetLabel,
                    color = targetColor,
                    fontSize = rpxText(22),
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
            Row(verticalAlignment = Alignment.Top) {
                // Stars below row.stars use the solid ink color. For example, stars=3 fills
                // indices 0–2 and dims 3–4. Values of 5 or more fill all stars, and values of 0 or
                // less dim all of them.
                repeat(5) { index ->
                    Text("★", color = if (index < row.stars) Pal.ink else Pal.ink30, fontSize = rpxText(28), modifier = Modifier.padding(start = rpx(4)))
                }
            }
        }

        if (row.dims.isNotEmpty()) {
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(top = rpx(16)),
                horizontalArrangement = Arrangement.spacedBy(rpx(12)),
                verticalArrangement = Arrangement.spacedBy(rpx(12)),
            ) {
                // Each entry is destructured into a label k and a star value v. Chips follow the
                // iteration order of dims.
                row.dims.forEach { (k, v) ->
                    Row(
                        modifier = Modifier
                            .background(Pal.ink06, RoundedCornerShape(rpx(999)))
                            .padding(horizontal = rpx(20), vertical = rpx(8)),
                        horizontalArrangement = Arrangement.spacedBy(rpx(8)),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(k, color = Pal.ink65, fontSize = rpxText(22))
                        Text("${v}星", color = Pal.ink, fontSize = rpxText(22), fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }

        if (row.content.isNotBlank()) {
            Text(row.content, color = Pal.ink68, fontSize = rpxText(26), lineHeight = rpxText(41.6f), modifier = Modifier.padding(top = rpx(16)))
        }

        if (row.images.isNotEmpty()) {
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(top = rpx(12)),
                horizontalArrangement = Arrangement.spacedBy(rpx(12)),
                verticalArrangement = Arrangement.spacedBy(rpx(12)),
            ) {
                // Each thumbnail passes its own URL to onPreview, which opens the full-screen
                // preview.
                row.images.forEach { url ->
                    RemoteImage(url = url, size = rpx(140), modifier = Modifier.clickable { onPreview(url) })
                }
            }
        }

        // The order line is clipped to one line with an ellipsis. When it is blank, nothing is
        // drawn.
        if (row.orderText.isNotBlank()) {
            Text(
                row.orderText,
                color = Pal.ink45,
                fontSize = rpxText(22),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = rpx(14)),
            )
        }

        // The padding before background() acts as outer spacing, and the padding after it is the
        // inner space of the tinted box.
        if (row.reply.isNotBlank()) {
            Text(
                "商家回复：${row.reply}",
                color = Pal.ink,
                fontSize = rpxText(24),
                lineHeight = rpxText(38.4f),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = rpx(14))
                    .background(Pal.ink06, RoundedCornerShape(rpx(16)))
                    .padding(horizontal = rpx(20), vertical = rpx(16)),
            )
        } else {
            // A blank reply shows this dimmed placeholder instead of the reply box.
            Text("商家暂未回复", color = Pal.ink30, fontSize = rpxText(22), modifier = Modifier.padding(top = rpx(14)))
        }
    }
}

// 列表状态项：ComposableSingletonsDMyReviewsScreen 的加载 / 空项
@Composable
private fun LazyItemScope.ListLoadingState(modifier: Modifier) =
    Box(modifier) { ComposableSingletonsDMyReviewsScreen.loadingHint(this@ListLoadingState) }

/**
 * Like ListLoadingState, this is a LazyItemScope extension, so it can be called only inside item {
 * }. It forwards that receiver to the shared content.
 */
@Composable
private fun LazyItemScope.EmptyState(modifier: Modifier) =
    Box(modifier) { ComposableSingletonsDMyReviewsScreen.emptyReviews(this@EmptyState) }
