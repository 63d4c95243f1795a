/*
 * Scales design units to the current screen width. Every overload reads LocalConfiguration, so it
 * must be called from composition and it updates when the width changes. On a 375dp-wide screen,
 * rpx(24) is 24 × 375 / 750 = 12.dp.
 */
package com.pritarel.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 设计稿宽 750 的响应式像素：value × 屏宽(dp) / 750。 */
@Composable
fun rpx(value: Int): Dp = (value * LocalConfiguration.current.screenWidthDp / 750f).dp

/**
 * A distinct JVM name is needed because this extension and rpx(Int) would otherwise compile to the
 * same static signature.
 */
@Composable
@JvmName("rpxOf")
fun Int.rpx(): Dp = rpx(this)

val Int.rpx: Dp
    @Composable get() = rpx(this)

/** 字号同样按屏宽缩放。 */
@Composable
fun rpxText(value: Number): TextUnit = (value.toFloat() * LocalConfiguration.current.screenWidthDp / 750f).sp

/**
 * The Int and Float forms both forward to rpxText(Number), which calls toFloat, so both scale the
 * same way.
 */
@Composable
@JvmName("rpxTextOfInt")
fun Int.rpxText(): TextUnit = rpxText(this)

@Composable
@JvmName("rpxTextOfFloat")
fun Float.rpxText(): TextUnit = rpxText(this)

val Int.rpxText: TextUnit
    @Composable get() = rpxText(this)
