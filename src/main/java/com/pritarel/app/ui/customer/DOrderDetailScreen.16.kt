package com.pritarel.app.ui.customer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import com.pritarel.app.data.model.PackageLocationDto
import com.pritarel.app.ui.components.BottomSheet
import com.pritarel.app.ui.components.SheetFooter
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/** A selectable row: a round check mark followed by the option text. */
@Composable
private fun ShootApptOption(label: String, selected: Boolean, onClick: () -> Unit) {
    // Padding comes after clickable, so the padded area also responds to taps.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = rpx(36), vertical = rpx(18)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
        // An unselected option shows an empty faint circle; the check mark appears only when
        // selected.
        Box(Modifier.size(rpx(36)).clip(CircleShape).background(
            if (selected) Pal.ink else Pal.ink06), contentAlignment = Alignment.Center) {
            if (selected) Text("✓", color = Pal.paper,
                fontSize = rpxText(20), fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(rpx(18)))
        // The label turns semi-bold when selected, matching the filled circle.
        Text(label, color = Pal.ink, fontSize = rpxText(28),
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}

/** Bottom sheet for requesting a different shoot location. */
@Composable
private fun LocationApplySheet(
    locations: List<PackageLocationDto>,
    selectedIdx: Int,
    reason: String,
    submitting: Boolean,
    onSelect: (Int) -> Unit,
    onReasonChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onSubmit: () -> Unit
) {
    // While a request is in flight the submit button is disabled and relabelled, so a second tap
    // cannot send a duplicate; cancel stays active and closes the sheet.
    BottomSheet(
        title = "申请更换拍摄地点",
        onClose = onDismiss,
        footer = {
            SheetFooter(
                leftLabel = "取消", rightLabel = if (submitting) "提交中..." else "提交申请",
                onLeft = onDismiss, onRight = onSubmit, rightEnabled = !submitting
            )
        }
    ) {
        // Selection and reason are owned by the caller; this sheet only reports changes through
        // onSelect and onReasonChange.
        locationApplySheetItems(locations, selectedIdx, onSelect, reason, onReasonChange)
    }
}
