/*
 * Supplies one fixed dark Material 3 color scheme and wraps any composable content in
 * MaterialTheme with it and default typography.
 */
package com.solrovo.beta.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not set here keep darkColorScheme defaults, and every value is an opaque 0xAARRGGBB color.
 */
private val SolroVoColors = darkColorScheme(
    primary = Color(0xFFC34DFF),
    onPrimary = Color.White,
    background = Color(0xFF070512),
    onBackground = Color(0xFFF4EEFF),
    surface = Color(0xFF100A1D),
    onSurface = Color(0xFFF4EEFF),
    secondary = Color(0xFF9B69FF),
    tertiary = Color(0xFF64E6D4),
    outline = Color(0xFF7A43A6),
    surfaceVariant = Color(0xFF1A1030),
    error = Color(0xFFFF759F),
)

@Composable
fun SolroVoTheme(content: @Composable () -> Unit) {
    // Shapes are not passed, so MaterialTheme keeps its default shapes.
    MaterialTheme(
        colorScheme = SolroVoColors,
        typography = Typography(),
        content = content,
    )
}
