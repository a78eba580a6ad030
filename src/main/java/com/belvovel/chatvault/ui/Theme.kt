/*
 * Builds the app's Material 3 colour theme. Two fixed colour schemes are created once at file
 * level, and ChatVaultTheme wraps its content in MaterialTheme with whichever one matches the
 * system setting. Any role not named in a scheme keeps the default from lightColorScheme or
 * darkColorScheme. The setting is checked on each composition, so a change of system mode gives
 * the other scheme; no wallpaper-based dynamic colours are used.
 */
package com.belvovel.chatvault.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Fixed light and dark schemes, picked by the system dark mode setting. */
private val LightColors = lightColorScheme(
    primary = Color(0xFF3B5BDB),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDFE7FF),
    onPrimaryContainer = Color(0xFF14235F),
    secondary = Color(0xFF5A6072),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE8EAF3),
    onSecondaryContainer = Color(0xFF1D2233),
    background = Color(0xFFF4F2EE),
    onBackground = Color(0xFF1D1B18),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1D1B18),
    surfaceVariant = Color(0xFFECE8E1),
    onSurfaceVariant = Color(0xFF6B655E),
    error = Color(0xFFC92A2A),
    onError = Color.White,
    errorContainer = Color(0xFFFFE3E3),
    onErrorContainer = Color(0xFF5C1010),
    outline = Color(0xFF8E877D),
    outlineVariant = Color(0xFFE6E2DA),
    surfaceContainer = Color(0xFFF6F4F0),
    surfaceContainerHigh = Color(0xFFF0EDE7),
    surfaceContainerHighest = Color(0xFFECE8E1),
    surfaceContainerLow = Color(0xFFFAF9F6),
    surfaceContainerLowest = Color(0xFFFFFFFF),
)

/**
 * Dark counterpart of LightColors, with the same list of roles; keep the two in step when a role
 * is added, or the dark theme falls back to the library default for that role.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF7B93FF),
    onPrimary = Color(0xFF0D0F14),
    primaryContainer = Color(0xFF26335C),
    onPrimaryContainer = Color(0xFFDFE7FF),
    secondary = Color(0xFFB4B9C9),
    onSecondary = Color(0xFF1D2233),
    secondaryContainer = Color(0xFF2C303B),
    onSecondaryContainer = Color(0xFFE2E5EF),
    background = Color(0xFF121316),
    onBackground = Color(0xFFE9E7E3),
    surface = Color(0xFF1A1C20),
    onSurface = Color(0xFFE9E7E3),
    surfaceVariant = Color(0xFF202227),
    onSurfaceVariant = Color(0xFFA39E97),
    error = Color(0xFFFF6B6B),
    onError = Color(0xFF2B0B0B),
    errorContainer = Color(0xFF5C1010),
    onErrorContainer = Color(0xFFFFE3E3),
    outline = Color(0xFF6E6A64),
    outlineVariant = Color(0xFF2C2F35),
    surfaceContainer = Color(0xFF1A1C20),
    surfaceContainerHigh = Color(0xFF202227),
    surfaceContainerHighest = Color(0xFF282B31),
    surfaceContainerLow = Color(0xFF17181C),
    surfaceContainerLowest = Color(0xFF0E0F12),
)

/**
 * MaterialTheme.colorScheme read inside content resolves to one of the schemes above; Tone checks
 * dark mode on its own and does not read this scheme.
 */
@Composable
fun ChatVaultTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
    content = content,
)
