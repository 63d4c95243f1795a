/*
 * Keeps one shared composable lambda for a lazy list item that shows a short centred note in faint
 * ink.
 */
package com.pritarel.app.ui.customer

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

object ComposableSingletonsDStoreBScreenKt {
  /**
   * fillMaxWidth is what lets TextAlign.Center centre the note across the whole item, and rpx(10)
   * adds the same spacing above and below it.
   */
  internal val orderEntryNoteLambda: @Composable LazyItemScope.() -> Unit = {
    Text(text = "下单请从妆造店门店页或门店二维码进入", color = Pal.ink30, fontSize = rpxText(22),
        textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(vertical = rpx(10)))
  }
}
