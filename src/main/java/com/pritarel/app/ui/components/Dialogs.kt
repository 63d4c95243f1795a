/*
 * Dialog and sheet building blocks: a confirm dialog, a text-input dialog with a required check, a
 * bottom sheet with a scrolling body and a fixed footer, a two-button sheet footer, a
 * camera-or-gallery picker and a full-screen image viewer. None of them closes itself. Visibility
 * belongs to the caller, which must drop them from composition inside the callbacks it passes in.
 */
package com.pritarel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.ImageLoader
import com.pritarel.shared.R

/** 确认弹窗：确认与取消两个按钮，取消或点外部都走 onDismiss。 */
@Composable
fun ModalConfirm(title: String, message: String, confirmText: String = "确定", onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Tapping confirm only calls onConfirm. The dialog stays open unless the caller stops showing
    // it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = Pal.ink, fontWeight = FontWeight.SemiBold) },
        text = { Text(message, color = Pal.ink65) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmText, color = Pal.ink) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消", color = Pal.ink45) } },
        containerColor = Pal.white,
    )
}

/** 输入弹窗：required 时空白内容不提交，改为显示 requiredHint。 */
@Composable
fun ModalInput(
    title: String,
    message: String,
    placeholder: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    required: Boolean,
    requiredHint: String,
    confirmText: String,
) {
    // text and missing survive recomposition but start over each time the dialog enters
    // composition again.
    var text by remember { mutableStateOf("") }
    var missing by remember { mutableStateOf(false) }
    // Confirm validates first. With required set and blank text, for example "   ", it sets
    // missing and skips onConfirm. Otherwise it passes text.trim(), so a blank entry in a
    // non-required dialog is submitted as "".
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = Pal.ink, fontWeight = FontWeight.SemiBold) },
        text = {
            Column {
                Text(message, color = Pal.ink65, fontSize = rpxText(24))
                // Every keystroke clears missing, so the hint disappears as soon as the user
                // types.
                SimpleTextField(
                    text,
                    placeholder,
                    { text = it; missing = false },
                    modifier = Modifier
                        .padding(top = rpx(20))
                        .fillMaxWidth()
                        .heightIn(min = rpx(160))
                        .background(Pal.ink06, RoundedCornerShape(rpx(12)))
                        .padding(rpx(16)),
                    singleLine = false,
                )
                // The hint shows only after a rejected confirm.
                if (missing) Text(requiredHint, color = Pal.frozenRed, fontSize = rpxText(22), modifier = Modifier.padding(top = rpx(8)))
            }
        },
        confirmButton = {
            TextButton(onClick = { if (required && text.isBlank()) missing = true else onConfirm(text.trim()) }) {
                Text(confirmText, color = Pal.ink)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消", color = Pal.ink45) } },
        containerColor = Pal.white,
    )
}

/** 底部弹层：标题、可滚动内容、底部按钮区。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BottomSheet(title: String, onClose: () -> Unit, footer: @Composable () -> Unit = {}, content: @Composable ColumnScope.() -> Unit) {
    // skipPartiallyExpanded opens the sheet fully in one step.
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Pal.white,
    ) {
        Text(
            title,
            color = Pal.ink,
            fontSize = rpxText(32),
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(bottom = rpx(16)),
        )
        // weight(1f, fill = false) lets short content stay short. Long content is limited to the
        // remaining height and scrolls, so the footer stays visible.
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(horizontal = rpx(24))) {
            content()
        }
        // The footer is padded above the system navigation bar.
        Box(Modifier.navigationBarsPadding()) { footer() }
    }
}

/** 弹层底部的取消 / 确认按钮；rightEnabled 只管确认按钮。 */
@Composable
fun SheetFooter(leftLabel: String, rightLabel: String, onLeft: () -> Unit, onRight: () -> Unit, rightEnabled: Boolean = true) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = rpx(24), vertical = rpx(20)),
        horizontalArrangement = Arrangement.spacedBy(rpx(20)),
    ) {
        OutlineButton(leftLabel, Modifier.weight(1f), onLeft)
        // rightEnabled controls only this button. The left one is always clickable.
        PrimaryButton(rightLabel, Modifier.weight(1f), rightEnabled, onRight)
    }
}

/** 选择图片来源：拍照或相册。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UploadSourceSheet(title: String, onCamera: () -> Unit, onGallery: () -> Unit, onCancel: () -> Unit) {
    // Dismissing the sheet by swipe or outside tap calls onCancel, the same callback as the 取消
    // row.
    ModalBottomSheet(onDismissRequest = onCancel, containerColor = Pal.white) {
        Text(title, color = Pal.ink45, fontSize = rpxText(24), textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(bottom = rpx(12)))
        // Each row is preceded by a Hairline and calls its action directly. The sheet itself does
        // not close.
        listOf("拍照" to onCamera, "从相册选择" to onGallery, "取消" to onCancel).forEach { (label, action) ->
            Hairline()
            Text(
                label,
                color = Pal.ink,
                fontSize = rpxText(30),
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().clickable(onClick = action).padding(vertical = rpx(28)),
            )
        }
        // An empty box that adds only navigation-bar spacing under the last row.
        Box(Modifier.navigationBarsPadding())
    }
}

/** 全屏看大图，点任意处关闭。 */
@Composable
fun ImagePreview(url: String, onClose: () -> Unit) {
    // usePlatformDefaultWidth = false lets the dialog take the full screen width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The click handler sits on the whole black box, so a tap on the image closes the viewer
        // too.
        Box(Modifier.fillMaxSize().background(Color.Black).clickable(onClick = onClose), contentAlignment = Alignment.Center) {
            // The same painter serves for loading and for load failure.
            val placeholder = painterResource(R.drawable.placeholder)
            AsyncImage(
                model = ImageLoader.modelFor(url),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                placeholder = placeholder,
                error = placeholder,
                contentScale = ContentScale.Fit,
            )
        }
    }
}
