/*
 * Holds fixed composable lambdas for the store home screen as vals on a singleton object, so each
 * lambda is created once when the object is first used and the same instance is returned on every
 * read. Most of them take a LazyItemScope receiver, which fits them to serve as item content in a
 * lazy list; the tab bar lambda takes no receiver.
 */
package com.pritarel.app.ui.customer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.pritarel.app.ui.components.CustomerTabBar
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily

internal object ComposableSingletonsDStoreHomeScreen {
  internal val tabBarLambda: @Composable () -> Unit = { CustomerTabBar(Route.DStoreHome) }

  /**
   * Padding of 28 on both sides, 24 on top and 8 below puts less space under the header than above
   * it.
   */
  internal val discoverHeaderLambda: @Composable LazyItemScope.() -> Unit = {
    Column(
      modifier = Modifier.fillMaxWidth().padding(start = rpx(28), top = rpx(24), end = rpx(28),
          bottom = rpx(8)),
      verticalArrangement = Arrangement.Top, 
      horizontalAlignment = Alignment.Start) {
      // Text sizes and letter spacing go through rpxText, while layout distances such as padding
      // and spacer heights use rpx.
      Text("发现好店",
          color = Pal.ink,
          fontSize = rpxText(40),
          fontWeight = FontWeight.SemiBold,
          fontFamily = serifFamily,
          letterSpacing = rpxText(2.4f))
      // An 8-unit gap separates the title from the subtitle, which is smaller (23 against 40) and
      // in the lighter ink45 color.
      Spacer(modifier = Modifier.height(rpx(8)))
      Text("已开通自助下单的汉服妆造店 · 扫码即可进店",
          color = Pal.ink45,
          fontSize = rpxText(23))
    }
  }

  /**
   * Shows the same loading hint as packagesLoadingLambda, but as its own instance for the stores
   * section.
   */
  internal val storesLoadingLambda: @Composable LazyItemScope.() -> Unit = {
    EmptyHint("加载中...") 
  }

  /**
   * Adds a fixed 40-unit gap, identical to packagesSpacerLambda.
   */
  internal val storesSpacerLambda: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(rpx(40))) 
  }

  internal val packagesLoadingLambda: @Composable LazyItemScope.() -> Unit = {
    EmptyHint("加载中...") 
  }

  internal val packagesSpacerLambda: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(rpx(40))) 
  }
}
