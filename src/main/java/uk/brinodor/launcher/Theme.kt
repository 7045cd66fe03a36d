/*
 * Wraps content in a dark Material 3 color scheme built mostly from Brand colors.
 */
package uk.brinodor.launcher

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The Unboxed dark palette. */
@Composable
fun UnboxedTheme(content: @Composable () -> Unit) {
    // surfaceVariant takes the sidebar color, so components drawn on it match the sidebar.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Brand.accent,
            background = Brand.background,
            onBackground = Brand.text,
            surface = Color(0xFF1C1C24),
            onSurface = Brand.text,
            surfaceVariant = Brand.sidebar,
        ),
        content = content,
    )
}
