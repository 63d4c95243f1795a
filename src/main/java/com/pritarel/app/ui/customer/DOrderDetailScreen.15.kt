package com.pritarel.app.ui.customer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.pritarel.app.ui.components.BottomSheet
import com.pritarel.app.ui.components.DatePickField
import com.pritarel.app.ui.components.SheetFooter
import com.pritarel.app.ui.components.TimePickField
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

// Passes the chosen review item on to the selection callback.
private fun forwardReviewSelection(onSelect: (String) -> Unit, value: String) {
    onSelect(value)
}

/**
 * The sheet holds no state: the caller must feed the updated mode, date and clock back in, or a
 * selection never shows.
 */
@Composable
private fun ShootApptSheet(
    isChange: Boolean,
    mode: String,
    date: String,
    clock: String,
    startDate: String,
    endDate: String,
    minClock: String,
    maxClock: String,
    rangeText: String,
    submitting: Boolean,
    onMode: (String) -> Unit,
    onDate: (String) -> Unit,
    onClock: (String) -> Unit,
    onClose: () -> Unit,
    onSubmit: () -> Unit,
) {
    // While submitting, confirm is disabled and relabelled so a second tap cannot resend, but
    // cancel stays active.
    BottomSheet(
        title = if (isChange) "修改拍摄时间" else "预约拍摄时间",
        onClose = onClose,
        footer = {
            SheetFooter(
                leftLabel = "取消",
                rightLabel = if (submitting) "提交中..." else "确认",
                onLeft = onClose,
                onRight = onSubmit,
                rightEnabled = !submitting,
            )
        },
    ) {
        Text(
            "妆造已开始，请确认拍摄时间；选择「与摄影师商议」时由摄影师与您沟通具体时间。",
            modifier = Modifier.padding(horizontal = 36.rpx(), vertical = 16.rpx()),
            color = Pal.ink45,
            fontSize = 24.rpxText(),
        )
        // The strings "negotiate" and "specific" must match the check below; a mode holding any
        // other value selects neither option and hides the date and time pickers.
        ShootApptOption("与摄影师商议", mode == "negotiate") { onMode("negotiate") }
        ShootApptOption("指定时间", mode == "specific") { onMode("specific") }
        // The date, time and range text exist only for a specific time; in "negotiate" mode
        // nothing is picked here and the earlier date and clock values are simply not shown.
        if (mode == "specific") {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 36.rpx(), vertical = 14.rpx()),
                horizontalArrangement = Arrangement.spacedBy(16.rpx()),
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(14.rpx()))
                        .background(Pal.ink06)
                        .padding(horizontal = 20.rpx(), vertical = 18.rpx()),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The date and time bounds are passed through unchanged to the pickers.
                    DatePickField(date, "选择日期", onDate, startDate, endDate)
                }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(14.rpx()))
                        .background(Pal.ink06)
                        .padding(horizontal = 20.rpx(), vertical = 18.rpx()),
                    contentAlignment = Alignment.TopStart,
                ) {
                    TimePickField(clock, "选择时间", onClock, minClock, maxClock)
                }
            }
            Text(
                rangeText,
                modifier = Modifier.padding(horizontal = 36.rpx(), vertical = 6.rpx()),
                color = Pal.ink45,
                fontSize = 22.rpxText(),
            )
        }
    }
}
