/*
 * Builds the app's Material 3 theme: a dark color scheme filled from Palette, small corner radii,
 * and a typography in which each listed style uses the monospace UI font with zero letter spacing.
 * CompanionTheme wraps the given content in MaterialTheme, so composables inside it read these
 * colors, shapes and text styles through MaterialTheme.
 */
package pl.weltetec.companion.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.weltetec.companion.domain.Skin

/** Kroje pisma: interfejs i liczby (terminalowe, o stałej szerokości). */
object Fonts {
    /**
     * Both families resolve to the platform monospace face, so interface text and numbers
     * currently render alike.
     */
    val ui: FontFamily = FontFamily.Monospace
    val numbers: FontFamily = FontFamily.Monospace
}

@Composable
fun CompanionTheme(skin: Skin, content: @Composable () -> Unit) {
    // The five surfaceContainer roles map to only two Palette colors, so components that pick a
    // container level get surface or surface2 rather than distinct tonal steps; text on accent,
    // accent2 and red is black.
    val scheme = darkColorScheme(
        primary = Palette.accent, onPrimary = Color.Black,
        primaryContainer = Palette.fill, onPrimaryContainer = Palette.accent,
        secondary = Palette.accent2, onSecondary = Color.Black,
        secondaryContainer = Palette.fill, onSecondaryContainer = Palette.accent,
        tertiary = Palette.blue,
        background = Palette.bg, onBackground = Palette.text,
        surface = Palette.surface, onSurface = Palette.text,
        surfaceVariant = Palette.surface2, onSurfaceVariant = Palette.muted,
        inverseSurface = Palette.text, inverseOnSurface = Palette.surface2,
        error = Palette.red, onError = Color.Black,
        outline = Palette.border, outlineVariant = Palette.border,
        surfaceContainer = Palette.surface,
        surfaceContainerHigh = Palette.surface,
        surfaceContainerHighest = Palette.surface,
        surfaceContainerLow = Palette.surface2,
        surfaceContainerLowest = Palette.surface2,
    )
    // Corner radii stop at 6 dp: small and medium share 4 dp, and large and extraLarge share 6 dp.
    MaterialTheme(
        colorScheme = scheme,
        shapes = Shapes(
            extraSmall = RoundedCornerShape(2.dp),
            small      = RoundedCornerShape(4.dp),
            medium     = RoundedCornerShape(4.dp),
            large      = RoundedCornerShape(6.dp),
            extraLarge = RoundedCornerShape(6.dp),
        ),
        typography = run {
            // Czcionka interfejsu i zerowy odstęp liter dla każdego stylu.
            fun TextStyle.ui() = copy(fontFamily = Fonts.ui, letterSpacing = 0.sp)
            // Starting from the default Typography keeps Material's sizes, weights and line
            // heights. Only three sizes change, for example titleLarge becomes 20 sp.
            // displayLarge, displayMedium, headlineLarge and headlineMedium are not passed, so
            // they keep the default font and letter spacing.
            Typography().run {
                Typography(
                    displaySmall  = displaySmall.ui(),
                    headlineSmall = headlineSmall.ui(),
                    titleLarge    = titleLarge.ui().copy(fontSize = 20.sp),
                    titleMedium   = titleMedium.ui(),
                    titleSmall    = titleSmall.ui(),
                    bodyLarge     = bodyLarge.ui(),
                    bodyMedium    = bodyMedium.ui().copy(fontSize = 14.sp),
                    bodySmall     = bodySmall.ui(),
                    labelLarge    = labelLarge.ui(),
                    labelMedium   = labelMedium.ui(),
                    labelSmall    = labelSmall.ui().copy(fontSize = 11.sp),
                )
            }
        },
        content = content
    )
}
