package com.pritarel.app.ui.customer

/** 截图类型槽。 */
data class DSelfOrderShot(
    val kind: String,
    val label: String,
    val hint: String,
    val url: String = "",
    val filled: Boolean = false,
)
