/*
 * Renders a saved delivery address as a card inside a column, showing the name, a combined
 * region-and-detail line and a city prompt. When a city is known, tapping the card passes it to
 * cityPickScreenChoose.
 */
package com.pritarel.app.ui.customer.city

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.pritarel.app.data.model.DAddress
import com.pritarel.app.ui.nav.AppNavigator
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

internal class CityPickAddressCard internal constructor(
  private val city: String?,
  private val vm: CityPickViewModel,
  private val nav: AppNavigator,
  private val address: DAddress,
) {
  /**
   * Because this is an extension on ColumnScope, it can only be called from within a column's
   * content.
   */
  @Composable
  operator fun ColumnScope.invoke() {
    // 整块卡片可点：识别到城市时才可点，点击即选择该城市
    val onClick = remember(city, vm, nav) {
      { if (city != null) cityPickScreenChoose(vm, nav, city) }
    }
    // Clicking is disabled when city is null, so the card only selects when a city was recognised.
    Column(
      Modifier.fillMaxWidth().clickable(enabled = city != null, onClick = onClick),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      Text(
        address.name.ifBlank { "收货地址" },
        color = Pal.ink,
        fontSize = rpxText(27),
        fontWeight = FontWeight.SemiBold
      )
      // Blank parts are dropped before the space join, so region "X" with a blank detail gives "X"
      // rather than "X ".
      Text(
        listOf(address.region, address.detail).filter { it.isNotBlank() }.joinToString(separator = " "),
        Modifier.padding(vertical = rpx(10)),
        color = Pal.ink65,
        fontSize = rpxText(24)
      )
      // Without a city, this line asks for a manual choice in a dimmer colour.
      Text(
        if (city == null)
          "未识别到城市，请在国内城市中手动选择"
          else "选择 $city",
        color = if (city != null)
          Pal.ink else Pal.ink45,
        fontSize = rpxText(24)
      )
    }
  }
}
