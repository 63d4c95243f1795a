package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 某一确认步骤的条款（确认书）文本与版本。 */
@Serializable
data class ConfirmNoticeDto(
    val step: String = "",
    val version: String = "",
    val title: String = "",
    val paragraphs: List<String> = emptyList()
)
