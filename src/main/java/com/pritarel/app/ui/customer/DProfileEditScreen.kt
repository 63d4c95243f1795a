/*
 * Shows a profile edit form whose fields read from the view model's state flow and write every
 * edit back through its handlers. Saving is left to the view model. A load runs when the screen
 * first enters composition. When the avatar picker returns a bitmap, it is held as a local crop
 * request, and a crop overlay is shown while that request is non-null. The phone number is
 * display-only.
 */
package com.pritarel.app.ui.customer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.CropRequest
import com.pritarel.app.ui.components.ImageCropOverlay
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PickImageField
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.SimpleFormRow
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/**
 * 编辑资料：修改昵称 / 简介 / 头像。
 *
 * 数据流：`DProfileEditViewModel`。
 */
@Composable
fun DProfileEditScreen() {
    val nav = ServiceLocator.navigator
    // viewModel() resolves against the nearest ViewModelStoreOwner, so recompositions reuse one
    // instance and its state.
    val vm: DProfileEditViewModel = viewModel()
    // Each new value emitted by the state flow recomposes the form with the updated fields.
    val state by vm.state.collectAsState()
    // Held only in composition, so the pending crop is dropped if the screen leaves composition.
    var cropRequest by remember { mutableStateOf<CropRequest?>(null) }

    // The Unit key makes this run once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { vm.load() }

    PageScaffold(title = "编辑资料", true, onBack = { nav.pop() }) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.rpx),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A picked bitmap only opens the crop overlay here; the avatar value itself changes
            // only through onAvatar.
            PickImageField(
                label = "头像",
                value = state.avatar,
                onValueChange = vm::onAvatar,
                aspectRatio = 1f,
                targetLongSide = 400,
                helper = "1:1 裁剪，长边 400px（选填）",
                onPickedBitmap = { cropRequest = it },
            )

            SimpleFormRow(label = "姓名") {
                SimpleTextField(
                    value = state.name,
                    hint = "请输入姓名",
                    onChange = vm::onName,
                    maxLength = 40,
                )
            }
            // ifBlank shows "-" for both an empty and a whitespace-only phone.
            SimpleFormRow(label = "手机号") {
                Text(
                    text = state.phone.ifBlank { "-" },
                    color = Pal.ink30,
                    fontSize = 28.rpxText,
                )
            }
            SimpleFormRow(label = "简介") {
                SimpleTextField(
                    value = state.intro,
                    hint = "选填，仅门店可见",
                    onChange = vm::onIntro,
                )
            }
            Text(
                text = "简介最多 200 字",
                modifier = Modifier.padding(start = 24.rpx, top = 4.rpx),
                color = Pal.ink30,
                fontSize = 20.rpxText,
            )

            Spacer(Modifier.height(48.rpx))
            // Disabled during a load as well as a save, so a save cannot start before the loaded
            // data fills the form, or start twice.
            PrimaryButton(
                text = if (state.saving) "保存中..." else "保存",
                enabled = !state.saving && !state.loading,
                onClick = vm::save,
            )
            Spacer(Modifier.height(40.rpx))
        }
    }

    // Placed after the scaffold so the overlay draws above the form, and dismissing it clears the
    // request, which removes it.
    cropRequest?.let { req ->
        ImageCropOverlay(request = req, onDismiss = { cropRequest = null })
    }
}
