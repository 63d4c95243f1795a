/*
 * Keeps one composable lambda that renders CustomerTabBar for Route.DMine; as an object val, every
 * reader shares one instance.
 */
package com.pritarel.app.ui.customer

import androidx.compose.runtime.Composable
import com.pritarel.app.ui.components.CustomerTabBar
import com.pritarel.app.ui.nav.Route

/** Shared composable lambdas for DMineScreen. */
object ComposableSingletonsDMineScreen {
    val mineTabBar: @Composable () -> Unit = { CustomerTabBar(Route.DMine) }
}
