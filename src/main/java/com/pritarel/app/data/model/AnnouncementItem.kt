package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/** 平台公告。 */
@Serializable
data class AnnouncementItem(
    val id: Long = 0,
    val title: String = "",
    val content: String = ""
)
