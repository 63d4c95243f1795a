/*
 * Renders a review form for one order, with a card per target. In each card the user can set
 * overall stars, optional per-dimension scores, text and photos up to MAX_IMAGES. All edits go
 * through view model calls keyed by the target's list index, and the screen redraws from the
 * collected state. Adding a photo follows a fixed order: the add tile stores the target index in
 * pendingIndex and opens the source sheet, the sheet launches the camera or the gallery, and the
 * launcher callback reads pendingIndex back to pass the result to handleCameraResult or
 * handleGalleryResult in a coroutine. Submitting calls vm.submit, and its completion callback
 * replaces this screen with the order detail route.
 */
package com.pritarel.app.ui.customer

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.components.UploadSourceSheet
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.ImagePicking
import kotlinx.coroutines.launch

@Composable
fun DReviewScreen(entryUid: Long, orderId: Long) {
  // Keying by entryUid gives each entry its own view model within the same owner, so review
  // screens for different entries never share loaded targets or edits.
  val vm = viewModel<DReviewViewModel>(key = "d-review-$entryUid")
  // collectAsState recomposes the screen on each new state value. The code below reads this
  // snapshot, while the LaunchedEffect reads vm.state.value directly.
  val state by vm.state.collectAsState()
  val nav = ServiceLocator.navigator
  val ctx = LocalContext.current
  val scope = rememberCoroutineScope()

  // Index of the target awaiting a new photo.
  var pendingIndex by rememberSaveable { mutableStateOf(-1) }
  // This uses plain remember, so an open sheet comes back closed after the activity is recreated,
  // while pendingIndex and cameraUri are restored.
  var sheetOpen by remember { mutableStateOf(false) }
  var cameraUri by rememberSaveable { mutableStateOf<Uri?>(null) }

  // Keyed on Unit, so load runs once while this screen stays composed, not on every recomposition.
  // A recreated activity composes it again; targets already loaded keep what was entered.
  LaunchedEffect(Unit) { if (vm.state.value.targets.isEmpty()) vm.load(orderId) }

  // The capture result carries only a success flag, so the file uri and target index are read from
  // state saved before launch, which a recreated activity keeps. Upload needs all three: success, a
  // uri and an index of 0 or more.
  val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
    val uri = cameraUri
    val idx = pendingIndex
    if (ok && uri != null && idx >= 0) {
      scope.launch { handleCameraResult(vm, idx, ctx, uri) }
    }
  }
  val pickMulti = rememberLauncherForActivityResult(
    ActivityResultContracts.GetMultipleContents()
  ) { uris ->
    val idx = pendingIndex
    // pendingIndex is cleared before the checks, so a cancelled or empty gallery selection also
    // drops the pending target.
    pendingIndex = -1
    if (idx >= 0 && uris.isNotEmpty()) {
      // The remaining room is counted from the target's current photos, and getOrNull gives 0 if
      // the index no longer exists. For example, if MAX_IMAGES is 3 and the target has 1 photo,
      // remain is 2, so of five picked uris only the first two are uploaded.
      val current = state.targets.getOrNull(idx)?.images?.size ?: 0
      val remain = DReviewViewModel.MAX_IMAGES - current
      // When the target is already full, a toast is shown and the callback returns before any
      // upload starts.
      if (remain <= 0) { AppEvents.toast("最多3张图片"); return@rememberLauncherForActivityResult }
      val picked = uris.take(remain)
      scope.launch { handleGalleryResult(vm, idx, picked, ctx) }
    }
  }

  // Both sheet actions close the sheet before launching their picker.
  if (sheetOpen) {
    UploadSourceSheet(
      title = "添加图片",
      onCancel = { sheetOpen = false },
      onCamera = {
        sheetOpen = false
        val uri = ImagePicking.createCaptureUri(ctx, 0L)
        cameraUri = uri; takePicture.launch(uri)
      },
      onGallery = {
        sheetOpen = false
        pickMulti.launch("image/*")
      },
    )
  }

  // Bottom bar holds the full-width submit button.
  PageScaffold(
    title = "评价",
    true,
    onBack = { nav.pop() },
    backFallback = true,
    bottomBar = {
      Column(
        Modifier.fillMaxWidth()
          .background(Pal.white)
          .padding(horizontal = 24.rpx, vertical = 20.rpx),
      ) {
        // The button is disabled while a submission is running or when there are no targets. The
        // navigation lambda runs only when submit calls it back, and it replaces this screen
        // rather than pushing a new one.
        PrimaryButton(
          text = if (state.submitting) "提交中..." else "提交评价",
          enabled = !state.submitting && state.targets.isNotEmpty(),
          onClick = { vm.submit(orderId) { nav.replace(Route.DOrderDetail(orderId)) } },
        )
      }
    },
  ) {
    // The loading hint appears only while no targets exist yet, so a load that runs with targets
    // already present leaves the cards on screen.
    if (state.loading && state.targets.isEmpty()) {
      EmptyHint("加载中...")
      return@PageScaffold
    }
    if (state.targets.isEmpty()) {
      EmptyHint("暂无可评价的对象")
      return@PageScaffold
    }

    // Header hint
    Text(
      "请对本次拍摄服务中的各对象分别评价",
      color = Pal.ink45,
      fontSize = 24.rpxText,
      modifier = Modifier.padding(horizontal = 36.rpx, vertical = 24.rpx),
    )

    // Each card passes its list index to every view model call, so the index is what identifies a
    // target for all edits and uploads.
    state.targets.forEachIndexed { idx, target ->
      CardBox(
        modifier = Modifier.padding(horizontal = 24.rpx, vertical = 16.rpx),
      ) {
        // Header row: icon, name, dimension label and expand chevron.
        Row(
          Modifier.fillMaxWidth().clickable { vm.toggleExpanded(idx) },
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Text(target.icon, fontSize = 36.rpxText)
          Spacer(Modifier.width(14.rpx))
          Text(target.targetName, color = Pal.ink, fontSize = 32.rpxText, fontWeight = FontWeight.SemiBold)
          Spacer(Modifier.width(14.rpx))
          Text(target.dimLabel, color = Pal.ink45, fontSize = 22.rpxText)
          Spacer(Modifier.weight(1f))
          Text(if (target.expanded) "▲" else "▼", color = Pal.ink45, fontSize = 22.rpxText)
        }

        // The expanded flag is stored on the target itself. The header row, the collapsed summary
        // and the collapse row all change it through toggleExpanded.
        if (!target.expanded) {
          // Collapsed summary
          Row(
            Modifier
              .fillMaxWidth()
              .padding(top = 24.rpx)
              .clip(RoundedCornerShape(20.rpx))
              .background(Pal.ink02)
              .clickable { vm.toggleExpanded(idx) }
              .padding(horizontal = 24.rpx, vertical = 26.rpx),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            // The single star is dark once any overall rating is set and greyed out while stars is
            // 0.
            Text(
              "★",
              color = if (target.stars > 0) Pal.ink else Pal.ink14,
              fontSize = 44.rpxText,
              modifier = Modifier.padding(end = 18.rpx),
            )
            Column(modifier = Modifier.weight(1f)) {
              Text(
                if (target.stars > 0) "已评 ${target.stars} 星" else "点击展开评价",
                color = Pal.ink,
                fontSize = 28.rpxText,
                fontWeight = FontWeight.Medium,
              )
              Spacer(Modifier.height(8.rpx))
              Text(
                if (target.stars > 0) "可继续补充文字 / 图片" else "整体星级 · 维度评分 · 文字 · 图片",
                color = Pal.ink45,
                fontSize = 22.rpxText,
              )
            }
            Box(
              Modifier
                .clip(RoundedCornerShape(999.rpx))
                .background(Pal.ink)
                .padding(horizontal = 36.rpx, vertical = 16.rpx),
            ) {
              Text("评价", color = Pal.paper, fontSize = 26.rpxText)
            }
          }
        } else {
          // Overall star rating
          Spacer(Modifier.height(20.rpx))
          Row(verticalAlignment = Alignment.CenterVertically) {
            // Tapping star i passes i to pickStar. The picker row keeps no state of its own and
            // shows whatever target.stars holds.
            StarPickerRow(target.stars, 48.rpxText) { vm.pickStar(idx, it) }
            Spacer(Modifier.width(16.rpx))
            Text(
              if (target.stars > 0) "${target.stars} 星" else "点击星星评分",
              color = Pal.ink45,
              fontSize = 24.rpxText,
            )
          }
          Spacer(Modifier.height(20.rpx))

          // Optional per-dimension scores
          Text("维度评分（选填）", color = Pal.ink45, fontSize = 24.rpxText)
          // Each dims entry splits into a key and a label. Scores are looked up by key in
          // subScores, and a missing key shows as 0 stars.
          target.dims.forEach { (key, label) ->
            Row(
              Modifier.fillMaxWidth().padding(top = 12.rpx),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              Text(label, color = Pal.ink68, fontSize = 26.rpxText)
              Spacer(Modifier.weight(1f))
              StarPickerRow(target.subScores[key] ?: 0, 30.rpxText) { vm.pickSub(idx, key, it) }
            }
          }

          Spacer(Modifier.height(20.rpx))

          // Placeholder is drawn behind the text field while it is empty.
          Box(Modifier.fillMaxWidth()) {
            // The placeholder is drawn only while the content is empty, and the Box stacks the
            // text field over it.
            if (target.content.isEmpty()) {
              Text(
                "说说你对${target.targetName}的评价吧（选填，最多500字）",
                color = Pal.ink30,
                fontSize = 26.rpxText,
              )
            }
            // Every text change goes to setContent, and the field shows target.content as it comes
            // back from the view model.
            BasicTextField(
              value = target.content,
              onValueChange = { vm.setContent(idx, it) },
              modifier = Modifier
                .fillMaxWidth()
                .height(180.rpx)
                .background(Pal.paper, RoundedCornerShape(12.rpx))
                .padding(horizontal = 20.rpx, vertical = 18.rpx),
              textStyle = TextStyle(color = Pal.ink, fontSize = 26.rpxText),
              cursorBrush = SolidColor(Pal.ink),
            )
          }
          // The counter compares the current content length with MAX_CONTENT, for example 42/500.
          Text(
            "${target.content.length}/${DReviewViewModel.MAX_CONTENT}",
            color = Pal.ink35,
            fontSize = 22.rpxText,
            modifier = Modifier.align(Alignment.End).padding(top = 6.rpx),
          )

          Spacer(Modifier.height(16.rpx))

          // Photos, at most three
          Text("上传图片（选填，最多3张）", color = Pal.ink45, fontSize = 24.rpxText)
          Row(
            Modifier.fillMaxWidth().padding(top = 12.rpx),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            // Existing photos, each with a delete badge.
            target.images.forEachIndexed { ii, url ->
              Box(
                modifier = Modifier.padding(end = 16.rpx),
                contentAlignment = Alignment.TopStart,
              ) {
                RemoteImage(
                  url,
                  size = 160.rpx,
                )
                // The badge removes a photo by its position ii within target idx.
                Box(
                  modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(36.rpx)
                    .clip(RoundedCornerShape(999.rpx))
                    .background(Pal.danger)
                    .clickable { vm.removeImage(idx, ii) },
                  contentAlignment = Alignment.Center,
                ) {
                  Text("×", color = Pal.white, fontSize = 24.rpxText)
                }
              }
            }
            // The add tile follows the existing photos and is hidden once the target has
            // MAX_IMAGES photos.
            if (target.images.size < DReviewViewModel.MAX_IMAGES) {
              Box(
                Modifier
                  .size(160.rpx)
                  .clip(RoundedCornerShape(16.rpx))
                  .background(Pal.ink02)
                  .clickable {
                    // The index must be stored before the sheet opens, because the launcher
                    // callbacks use it to find the target the photos belong to.
                    pendingIndex = idx
                    sheetOpen = true
                  },
                contentAlignment = Alignment.Center,
              ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                  Text("+", color = Pal.ink45, fontSize = 48.rpxText)
                  Text("添加", color = Pal.ink45, fontSize = 22.rpxText)
                }
              }
            }
          }

          // Collapse row
          Box(
            Modifier.fillMaxWidth().padding(top = 28.rpx).clickable { vm.toggleExpanded(idx) },
            contentAlignment = Alignment.Center,
          ) {
            Text("收起 ▲", color = Pal.ink45, fontSize = 24.rpxText)
          }
        }
      }
    }
    // Space below the last card.
    Spacer(Modifier.height(40.rpx))
  }
}

/**
 * Draws one star for each value i in DReviewViewModel.STARS and lights it when stars >= i. For
 * example, if STARS is 1..5 and stars is 3, the first three stars are amber. Tapping a star
 * reports its own i through onPick.
 */
@Composable
private fun StarPickerRow(stars: Int, size: TextUnit, onPick: (Int) -> Unit) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    for (i in DReviewViewModel.STARS) {
      val on = stars >= i
      Text(
        "★",
        color = if (on) Pal.amber else Pal.ink14,
        fontSize = size,
        modifier = Modifier.clickable { onPick(i) }.padding(end = 8.rpx),
      )
    }
  }
}
