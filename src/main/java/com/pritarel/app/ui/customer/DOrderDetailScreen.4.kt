package com.pritarel.app.ui.customer

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.pritarel.app.data.model.PhotographerBrief
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/** Collapsible photographer card: avatar, name, rating and order tags, intro and a dial action. */
@Composable
fun ColumnScope.PhotographerCardContent(
    model: DOrderDetailViewModel,
    state: State<DOrderDetailViewModel.UiState>,
    brief: PhotographerBrief,
    context: Context,
) {
    CollapsibleHeader("摄影师", state.value.openMap["photographer"] ?: false) { model.toggleCard("photographer") }
    // A missing "photographer" entry counts as collapsed. The key must match the one passed to
    // toggleCard, or the card never opens.
    if (state.value.openMap["photographer"] ?: false) {
            Row(modifier = androidx.compose.ui.Modifier, verticalAlignment = Alignment.CenterVertically) {
                // A 999 rpx corner radius exceeds half of the 112 rpx size, so the avatar is
                // clipped to a circle.
                RemoteImage(brief.avatar, 112.rpx(), shape = RoundedCornerShape(999.rpx()))
                Spacer(androidx.compose.ui.Modifier.width(20.rpx()))
                // Weight 1f takes the leftover width, so long names shrink this column and the
                // dial link stays at the row's end.
                Column(modifier = androidx.compose.ui.Modifier.weight(1f)) {
                    Text(
                        text = brief.name,
                        fontSize = 30.rpxText(),
                        color = Pal.ink,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(androidx.compose.ui.Modifier.height(8.rpx()))
                    Row(modifier = androidx.compose.ui.Modifier) {
                        // Any rating of 0.0 or below shows the placeholder text instead of a
                        // number, so an actual zero rating looks the same as no rating.
                        PgTag(text = "评分 ${if (brief.avgRating > 0.0) brief.avgRating else "暂无"}")
                        Spacer(androidx.compose.ui.Modifier.width(12.rpx()))
                        PgTag(text = "接单 ${brief.orderCount}")
                    }
                    Spacer(androidx.compose.ui.Modifier.height(8.rpx()))
                    // Falls back from intro to styles, then to placeholder text; whitespace-only
                    // values count as blank. Kept to one ellipsized line.
                    Text(
                        text = brief.intro.ifBlank { brief.styles.ifBlank { "暂无简介" } },
                        fontSize = 24.rpxText(),
                        color = Pal.ink45,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(androidx.compose.ui.Modifier.width(12.rpx()))
                ActionLink(label = "拨打") {
                    dial(context, brief.phone)
                }
            }
    }
}
