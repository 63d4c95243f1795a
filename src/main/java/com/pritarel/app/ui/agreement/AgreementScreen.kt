/*
 * Loads one text document from the backend and shows it with loading and error states.
 * AgreementScreen supplies the agreement call for a given kind.
 */
package com.pritarel.app.ui.agreement

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.remote.TextDoc
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/** 协议页：按 kind（如 user / privacy）从后端读取正文。 */
@Composable
fun AgreementScreen(kind: String) {
    TextDocPage("协议", kind) { ServiceLocator.commonApi.agreement(kind) }
}

/** 从后端读取一篇正文并显示；失败时显示服务器的错误文字。协议页与使用指南共用。 */
@Composable
internal fun TextDocPage(fallbackTitle: String, key: String, load: suspend () -> TextDoc) {
    // Starts as null, which is the loading state, and reruns load whenever key changes.
    // runCatching turns a thrown exception into a failed Result instead of crashing the screen.
    val doc by produceState<Result<TextDoc>?>(null, key) { value = runCatching { load() } }
    // Falls back to fallbackTitle while loading, on failure, or when the loaded title is blank.
    PageScaffold(title = doc?.getOrNull()?.title?.ifBlank { null } ?: fallbackTitle) {
        val r = doc
        when {
            r == null -> EmptyHint("加载中...")
            // A failure with a blank or null message shows 加载失败.
            r.isFailure -> EmptyHint(r.exceptionOrNull()?.message.orEmpty().ifBlank { "加载失败" })
            else -> CardBox(Modifier.padding(rpx(24))) {
                Text(r.getOrThrow().content, color = Pal.ink65, fontSize = rpxText(26), lineHeight = rpxText(42))
            }
        }
    }
}
