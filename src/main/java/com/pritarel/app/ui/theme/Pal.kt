/*
 * Colour constants for the theme, plus the serif font family. Every alpha variant is derived from
 * its base with copy, so changing ink or paper changes all of that base's variants.
 */
package com.pritarel.app.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

/** 调色板：inkNN / paperNN 为基色加 NN% 不透明度。 */
object Pal {
    /**
     * copy keeps these RGB channels and swaps only alpha, so every inkNN shares this hue.
     */
    val ink = Color(0xFF0A3D17)
    val ink02 = ink.copy(alpha = 0.02f)
    val ink06 = ink.copy(alpha = 0.06f)
    val ink08 = ink.copy(alpha = 0.08f)
    val ink14 = ink.copy(alpha = 0.14f)
    val ink30 = ink.copy(alpha = 0.30f)
    val ink35 = ink.copy(alpha = 0.35f)
    val ink45 = ink.copy(alpha = 0.45f)
    val ink55 = ink.copy(alpha = 0.55f)
    val ink65 = ink.copy(alpha = 0.65f)
    val ink68 = ink.copy(alpha = 0.68f)
    val paper = Color(0xFFF7F4EF)
    val paper65 = paper.copy(alpha = 0.65f)
    val paper85 = paper.copy(alpha = 0.85f)
    val white = Color(0xFFFFFFFF)
    val teal = Color(0xFF1F7A72)
    val amber = Color(0xFFB7791F)
    val brand = Color(0xFF2F6B3A)
    val danger = Color(0xFFC62828)
    val frozenRed = Color(0xFFB3261E)
}

/**
 * The platform's generic serif family.
 */
val serifFamily: FontFamily = FontFamily.Serif
