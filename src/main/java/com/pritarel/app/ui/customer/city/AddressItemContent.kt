package com.pritarel.app.ui.customer.city

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

import com.pritarel.app.data.model.DAddress
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.nav.AppNavigator
import com.pritarel.app.ui.theme.rpx

// 我的地址卡片
internal class AddressItemContent(
    private val items: List<DAddress>,
    private val vm: CityPickViewModel,
    private val nav: AppNavigator
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var `$dirty` = changed
        if ((changed and 0b0110) == 0) {
            `$dirty` = `$dirty` or if (composer.changed(scope)) 0b0100 else 0b0010
        }
        if ((changed and 0b00110000) == 0) {
            `$dirty` = `$dirty` or if (composer.changed(index)) 0b00100000 else 0b00010000
        }
        // Skips to the group end when neither scope nor index changed, so the previously composed
        // card is kept.
        if (composer.shouldExecute((`$dirty` and 0b10010011) != 0b10010010, `$dirty` and 0b00000001)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    `$dirty`,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            val address = items[index]
            composer.startReplaceGroup(-611323461)
            sourceInformation(
                composer,
                "CN(address)*266@13809L7,266@13829L7,266@13839L804,266@13760L883:CityPickScreen.kt#n205hv"
            )
            // The city name comes from vm on every composition of this card and is not stored.
            val displayCityName = vm.addressCity(address)
            // Card padding is 24 rpx horizontally and 10 rpx vertically.
            CardBox(
                Modifier.padding(
                    horizontal = rpx(24, composer, 6),
                    vertical = rpx(10, composer, 6)
                ),
                null,
                rememberComposableLambda(
                    -836131560,
                    true,
                    AddressCardContent(displayCityName, vm, nav, address),
                    composer,
                    54
                ),
                composer,
                384,
                2
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

}
