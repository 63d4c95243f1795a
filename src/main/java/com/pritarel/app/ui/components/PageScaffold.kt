/*
 * Builds the shared page frame: a title bar, a content column that fills the remaining height, and
 * an optional bottom bar. The back action is built once as `back` and attached to the default back
 * glyph. It reads ServiceLocator.navigator when clicked, not when the page is composed. Title and
 * trailing are overlaid on the same Box as the left slot rather than laid out in a row.
 */
package com.pritarel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/**
 * 页面骨架：标题栏（返回 / leading、居中标题、trailing）、内容、可选底栏。
 * 内容默认纵向滚动；内含 LazyColumn 或 weight 布局的页面传 scrollable = false。
 * onBack 缺省为出栈；backFallback 时栈底返回回到起始页。
 */
@Composable
fun PageScaffold(
    title: String,
    showBack: Boolean = true,
    onBack: (() -> Unit)? = null,
    scrollable: Boolean = true,
    dark: Boolean = false,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    backFallback: Boolean = false,
    bottomBar: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Dark mode swaps only the bar and title colours; the page background below always stays
    // Pal.paper.
    val barColor = if (dark) Pal.ink else Pal.paper
    val titleColor = if (dark) Pal.paper else Pal.ink
    // Runs on each click. With backFallback set and nothing below in the stack, the root is
    // replaced with the home route instead of popping, so a bottom-of-stack page is not left with
    // nowhere to go. Otherwise onBack runs when given, else the navigator pops.
    val back = {
        val nav = ServiceLocator.navigator
        if (backFallback && !nav.canGoBack) nav.replaceRoot(ServiceLocator.homeRoute())
        else (onBack ?: nav::pop)()
    }
    Column(Modifier.fillMaxSize().background(Pal.paper)) {
        // statusBarsPadding comes before height, so the bar is the status-bar inset plus 88 units
        // tall, and the background also fills behind the status bar.
        Box(
            Modifier.fillMaxWidth().background(barColor).statusBarsPadding().height(rpx(88)),
        ) {
            Row(Modifier.align(Alignment.CenterStart).padding(horizontal = rpx(16)), verticalAlignment = Alignment.CenterVertically) {
                // `leading` wins over showBack, so passing leading hides the back glyph even when
                // showBack is true; with neither, the slot stays empty.
                when {
                    leading != null -> leading()
                    showBack -> Text(
                        "‹",
                        color = titleColor,
                        fontSize = rpxText(56),
                        modifier = Modifier
                            .semantics { contentDescription = "返回" }
                            .clickable(onClick = back)
                            .padding(horizontal = rpx(16)),
                    )
                }
            }
            // Aligned to the centre of the whole Box, independent of the side slots, so it stays
            // centred whatever they hold; its width is capped at 480 units and it ellipsizes on
            // one line.
            Text(
                title,
                color = titleColor,
                fontSize = rpxText(34),
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.align(Alignment.Center).widthIn(max = rpx(480)),
            )
            if (trailing != null) {
                Row(Modifier.align(Alignment.CenterEnd).padding(horizontal = rpx(16)), verticalAlignment = Alignment.CenterVertically) {
                    trailing()
                }
            }
        }
        // weight(1f) gives the content all height left after the title and bottom bars. Content
        // that holds a LazyColumn or weighted children needs a bounded height, which a vertical
        // scroll does not provide.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier),
        ) {
            content()
        }
        // Placed after the weighted content, so the bar stays pinned at the bottom and is lifted
        // only by the navigation-bar inset.
        if (bottomBar != null) {
            Box(Modifier.fillMaxWidth().navigationBarsPadding()) { bottomBar() }
        }
    }
}
