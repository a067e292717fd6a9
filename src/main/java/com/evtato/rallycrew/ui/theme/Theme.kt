/*
 * Builds a light and a dark Material 3 colour scheme from the orange and navy brand colours and
 * applies one of them to the composable content. isAppInDarkTheme reads the user's choice from
 * ThemePrefs.mode as Compose state. Because of that, changing the preference recomposes
 * RallyCrewTheme with the other scheme.
 */
package com.evtato.rallycrew.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color

// Palette: arancione (primario) + blu notte (secondario).
val BrandOrange = Color(0xFFFF6A00)
val BrandNavy = Color(0xFF132236)
/**
 * The deepest navy, used as both the background and the surface of the dark scheme.
 */
val BrandNavyDeep = Color(0xFF050F1C)

/**
 * Any colour role not set here keeps the default value from lightColorScheme.
 */
private val LightColors = lightColorScheme(
    primary = BrandOrange,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFE0CC),
    onPrimaryContainer = Color(0xFF3A1400),
    secondary = BrandNavy,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFDCE6F2),
    onSecondaryContainer = Color(0xFF0B1828),
    tertiary = Color(0xFF1B7F5A),
    tertiaryContainer = Color(0xFFC9F0DD),
    onTertiaryContainer = Color(0xFF00210F),
    background = Color(0xFFF5F7FA),
    surface = Color(0xFFF5F7FA),
    surfaceVariant = Color(0xFFE2E7EE),
    onSurfaceVariant = Color(0xFF46505C),
    surfaceContainer = Color(0xFFEEF1F5),
    surfaceContainerHigh = Color(0xFFE7EBF0),
    surfaceContainerHighest = Color(0xFFE0E5EB),
    surfaceContainerLow = Color(0xFFFFFFFF),
    surfaceContainerLowest = Color.White,
)

/**
 * Uses a lighter orange as primary and a pale navy as secondary so they stay readable on
 * BrandNavyDeep. The surface containers get lighter step by step from Lowest to Highest.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFFF8124),
    onPrimary = Color(0xFF2E1000),
    primaryContainer = Color(0xFF7A3000),
    onPrimaryContainer = Color(0xFFFFE0CC),
    secondary = Color(0xFFB4C6DC),
    onSecondary = Color(0xFF0B1828),
    secondaryContainer = Color(0xFF22344A),
    onSecondaryContainer = Color(0xFFDCE6F2),
    tertiary = Color(0xFF7DDBB0),
    tertiaryContainer = Color(0xFF005236),
    onTertiaryContainer = Color(0xFFC9F0DD),
    background = BrandNavyDeep,
    surface = BrandNavyDeep,
    surfaceVariant = Color(0xFF243448),
    surfaceContainer = Color(0xFF122133),
    surfaceContainerHigh = Color(0xFF18293D),
    surfaceContainerHighest = Color(0xFF1F3248),
    surfaceContainerLow = Color(0xFF0D1A2A),
    surfaceContainerLowest = Color(0xFF030A14),
)

@Composable
fun isAppInDarkTheme(): Boolean {
    // collectAsState subscribes this composable to the flow, so a later ThemePrefs.set causes
    // callers to recompose.
    val mode by ThemePrefs.mode.collectAsState()
    // Only SISTEMA depends on the device; the other two modes force the result regardless of the
    // system setting.
    return when (mode) { ThemeMode.SCURO -> true; ThemeMode.CHIARO -> false; ThemeMode.SISTEMA -> isSystemInDarkTheme() }
}

@Composable
fun RallyCrewTheme(content: @Composable () -> Unit) {
    // Picks the scheme on every recomposition, so a theme change takes effect without restarting
    // the activity.
    MaterialTheme(
        colorScheme = if (isAppInDarkTheme()) DarkColors else LightColors,
        content = content,
    )
}
