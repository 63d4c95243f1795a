/*
 * Holds one shared composable for a retry label drawn in a RowScope, such as a button's content
 * slot.
 */
package com.pritarel.app.ui.customer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.pritarel.app.ui.theme.Pal

public object ComposableSingletonsDCommonKt {
  internal val retryLambda: @Composable RowScope.() -> Unit =
      { Text(text = "重试", color = Pal.ink) }
}
