package com.pritarel.app.ui.customer.city

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.pritarel.app.ui.nav.AppNavigator

internal class CityItemContent(
    private val items: List<City>,
    private val vm: CityPickViewModel,
    private val nav: AppNavigator,
    private val st: State<CityPickUiState>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var `$dirty` = changed
        // When the caller leaves these bits unset, the composer is asked directly: 0b0100 marks a
        // changed scope and 0b0010 an unchanged one.
        if ((changed and 0b0110) == 0) {
            `$dirty` = `$dirty` or if (composer.changed(scope)) 0b0100 else 0b0010
        }
        if ((changed and 0b00110000) == 0) {
            `$dirty` = `$dirty` or if (composer.changed(index)) 0b00100000 else 0b00010000
        }
        // Skips to the group end when neither scope nor index changed, so the previously composed
        // row is kept.
        if (composer.shouldExecute((`$dirty` and 0b10010011) != 0b10010010, `$dirty` and 0b00000001)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    `$dirty`,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            val city = items[index]
            composer.startReplaceGroup(706737982)
            sourceInformation(composer, "CN(city)*242@12201L21,242@12156L66:CityPickScreen.kt#n205hv")
            val cityName = city.name
            // Reading st.value here makes this row recompose when the state changes. Matching is
            // by name, so cities that share a name are selected together.
            val isSelected = st.value.selected == city.name
            val onclick = run {
                sourceInformationMarkerStart(composer, 1823914712, "CC(remember):CityPickScreen.kt#9igjgp")
                // The click action is rebuilt only on first composition or when vm, nav or city
                // differ. Otherwise CityRow gets the same remembered instance.
                val invalid = composer.changedInstance(vm) or composer.changedInstance(nav) or composer.changed(city)
                var rememberedValue = composer.rememberedValue()
                if (invalid || rememberedValue === Composer.Companion.Empty) {
                    rememberedValue = CityRowClickAction(city, vm, nav)
                    composer.updateRememberedValue(rememberedValue)
                }
                val onClick = rememberedValue
                sourceInformationMarkerEnd(composer)
                onClick as () -> Unit
            }
            CityRow(cityName, isSelected, onclick, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
