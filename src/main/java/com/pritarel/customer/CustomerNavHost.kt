/*
 * Wraps AppRoot in a Material 3 theme whose light colour scheme comes from Pal. A full-size
 * Surface painted with paper sits behind every page.
 */
package com.pritarel.customer

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pritarel.app.ui.theme.Pal

/** 应用主题包裹导航根 [AppRoot]。 */
@Composable
fun CustomerNavHost() {
    // Colour roles not set here keep the light scheme's defaults.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Pal.ink,
            onPrimary = Pal.white,
            background = Pal.paper,
            surface = Pal.white,
            onSurface = Pal.ink,
        ),
    ) {
        Surface(Modifier.fillMaxSize(), color = Pal.paper) { AppRoot() }
    }
}
