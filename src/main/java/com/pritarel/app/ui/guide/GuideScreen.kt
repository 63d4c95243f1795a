/*
 * Shows a role-specific usage guide by handing TextDocPage a loader that fetches it through
 * commonApi.guide.
 */
package com.pritarel.app.ui.guide

import androidx.compose.runtime.Composable
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.agreement.TextDocPage

/** 使用指南：按角色从后端读取。 */
@Composable
fun GuideScreen(role: String) {
    TextDocPage("使用指南", role) { ServiceLocator.commonApi.guide(role) }
}
