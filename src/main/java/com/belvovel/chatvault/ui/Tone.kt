/*
 * Each getter calls isSystemInDarkTheme, so these colours can only be read inside a composable.
 */
package com.belvovel.chatvault.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Status colours that follow the system dark mode. */
object Tone {
    val ok: Color @Composable get() = Color(if (isSystemInDarkTheme()) 0xFF69DB7C else 0xFF2B8A3E)

    val warn: Color
        @Composable get() = Color(if (isSystemInDarkTheme()) 0xFFFFB347 else 0xFFB36B00)
}
