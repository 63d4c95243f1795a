package com.pritarel.app.ui.customer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.pritarel.app.data.model.PackageLocationDto
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

// ─── Apply-location bottom-sheet body ──────────────────────────────────────
@Composable
private fun ColumnScope.locationApplySheetContent(
    items: List<PackageLocationDto>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    reason: String,
    onReasonChange: (String) -> Unit,
) {
    Text(
        text = "选择要更换的拍摄地点，提交后由摄影店审核",
        color = Pal.ink45,
        fontSize = rpxText(24),
        modifier = Modifier.padding(horizontal = 36.rpx, vertical = 16.rpx),
    )
    // Rows report their list position, not a location id, so the caller must index the same list
    // it passed in. A selectedIndex outside 0 until items.size, such as -1, leaves every row
    // unmarked.
    items.forEachIndexed { index, loc ->
        val selected = index == selectedIndex
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onSelect(index) }
                .padding(horizontal = 36.rpx, vertical = 20.rpx),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Radio dot
            Box(
                modifier = Modifier
                    .size(36.rpx)
                    .clip(RoundedCornerShape(999.rpx))
                    .background(if (selected) Pal.ink else Pal.ink06),
                contentAlignment = Alignment.Center,
            ) {
                // The dot has a fixed size, so the blank text does not change row height between
                // states.
                Text(
                    text = if (selected) "✓" else "",
                    color = Pal.paper,
                    fontSize = rpxText(20),
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.width(18.rpx))
            // The weight gives this column the width left after the dot and spacer, which is what
            // lets the one-line address ellipsize instead of pushing past the row.
            Column(modifier = Modifier.weight(1f)) {
                // When the name is blank the address becomes the title, so a location with an
                // address shows it twice: once here and once as the subtitle below.
                Text(
                    text = loc.name.ifBlank { loc.address },
                    color = Pal.ink,
                    fontSize = rpxText(28),
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                )
                // The spacer sits inside the check so rows without an address have no extra gap.
                if (loc.address.isNotBlank()) {
                    Spacer(Modifier.height(4.rpx))
                    Text(
                        text = loc.address,
                        color = Pal.ink45,
                        fontSize = rpxText(22),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
    // Reason textarea
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 36.rpx, vertical = 20.rpx),
    ) {
        // Placeholder drawn behind the field while the reason is empty
        if (reason.isEmpty()) {
            Text("申请原因（选填）", color = Pal.ink30, fontSize = rpxText(26))
        }
        // Reason state is hoisted: the field shows only what the caller passes back through
        // reason, so ignoring onReasonChange leaves it uneditable.
        BasicTextField(
            value = reason,
            onValueChange = onReasonChange,
            textStyle = androidx.compose.ui.text.TextStyle(
                color = Pal.ink,
                fontSize = rpxText(26),
            ),
            cursorBrush = SolidColor(Pal.ink),
            modifier = Modifier
                .fillMaxWidth()
                .background(Pal.paper, RoundedCornerShape(12.rpx))
                .padding(horizontal = 20.rpx, vertical = 18.rpx),
        )
    }
}
