/*
 * Holds the fixed lazy-list items for the album list: a loading hint, an empty-state hint and a
 * centered note. Each is stored once as a lambda, so the list reuses the same instance.
 */
package com.pritarel.app.ui.customer

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/**
 * Static list items shared by the album list screen.
 */
internal object ComposableSingletonsDAlbumsScreenKt {
  internal val loadingLambda: @Composable LazyItemScope.() -> Unit =
      { EmptyHint("加载中...") }

  /**
   * The empty-state text says albums appear here after a shoot is delivered.
   */
  internal val emptyAlbumsHintLambda: @Composable LazyItemScope.() -> Unit =
      { EmptyHint("暂无相册，拍摄交付后会出现在这里") }

  /**
   * This note says the list shows preview images and that originals are viewed and downloaded
   * inside an album. It fills the width so TextAlign.Center centers the text across the row, with
   * rpx(24) padding above and below.
   */
  internal val albumsPreviewNoteLambda: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "相册列表为预览图，进入相册可查看与下载原图",
        color = Pal.ink45,
        fontSize = rpxText(22),
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = rpx(24)),
            )
  }
}
