/*
 * Holds the app's light and dark colour palettes, its type scale and its avatar colour pairs, and
 * wraps content in a MaterialTheme built from them. Both the vibe getter and VibeTheme read
 * VibeThemeState.isDark, so one flag picks both the palette and the Material base scheme.
 * VibeTheme then overrides the main Material roles with palette colours. Composables read vibe
 * directly for roles Material lacks, such as warnings or the nav background.
 */
package com.callaza.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// The brand green, as in MessageNotifier; white text on it stays readable in both modes.
private val accent = Color(0xFF0B876E)

/**
 * Every role here has a counterpart in darkPalette, and both use the same accent.
 */
private val lightPalette = VibePalette(
    surface = Color(0xFFFFFFFF), surface2 = Color(0xFFF3F6F5), surface3 = Color(0xFFE7ECEA),
    field = Color(0xFFF7F9F8), navBg = Color(0xFFF9FBFA),
    ink = Color(0xFF15201C), muted = Color(0xFF5B6964), line = Color(0xFFDCE3E0),
    accent = accent, accentDeep = Color(0xFF07664F), accentSoft = Color(0xFFDDF3EC), accentInk = Color(0xFF064C3C),
    warning = Color(0xFF8A5A00), warningBg = Color(0xFFFFF2D6), danger = Color(0xFFB3261E), dangerBg = Color(0xFFFDE8E6),
)

/**
 * Dark mode reverses the contrast: the surfaces are near-black, while ink, accentInk, warning and
 * danger are light so they stay readable on them.
 */
private val darkPalette = VibePalette(
    surface = Color(0xFF0F1513), surface2 = Color(0xFF18201D), surface3 = Color(0xFF222B28),
    field = Color(0xFF1A2220), navBg = Color(0xFF131A18),
    ink = Color(0xFFE7EEEB), muted = Color(0xFF9AA9A3), line = Color(0xFF2C3733),
    accent = accent, accentDeep = Color(0xFF36B594), accentSoft = Color(0xFF12382F), accentInk = Color(0xFFA3E6D3),
    warning = Color(0xFFF2C25C), warningBg = Color(0xFF3A2E12), danger = Color(0xFFFF8A80), dangerBg = Color(0xFF3D1B19),
)

/** The current palette; reading it in composition recomposes when the light/dark switch flips. */
val vibe: VibePalette get() = if (VibeThemeState.isDark) darkPalette else lightPalette

/**
 * Only these seven styles are set; every other Material text style keeps its default.
 */
val vibeTypography = Typography(
    displayLarge = TextStyle(fontSize = 32.sp, lineHeight = 38.sp, fontWeight = FontWeight.Bold),
    headlineMedium = TextStyle(fontSize = 24.sp, lineHeight = 30.sp, fontWeight = FontWeight.Bold),
    titleLarge = TextStyle(fontSize = 20.sp, lineHeight = 26.sp, fontWeight = FontWeight.SemiBold),
    bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 22.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
    bodySmall = TextStyle(fontSize = 12.sp, lineHeight = 16.sp),
    labelLarge = TextStyle(fontSize = 14.sp, lineHeight = 18.sp, fontWeight = FontWeight.Medium),
)

// Soft backgrounds with deep text of the same hue: readable on light and dark screens alike.
private val avatarPairs = listOf(
    Color(0xFFD7F2EA) to Color(0xFF06513F),
    Color(0xFFDCE8FB) to Color(0xFF173E7A),
    Color(0xFFF9E0D4) to Color(0xFF7A2E10),
    Color(0xFFEADFF7) to Color(0xFF4A2276),
    Color(0xFFFBEFC8) to Color(0xFF6B4A00),
    Color(0xFFF8DCE4) to Color(0xFF7A1838),
)

/** Background / text colours for a name's avatar; the same name always gets the same pair. */
fun avatarColors(name: String): Pair<Color, Color> = avatarPairs[Math.floorMod(name.hashCode(), avatarPairs.size)]

/**
 * Builds the MaterialTheme from the current mode on each composition, so flipping
 * VibeThemeState.isDark rethemes everything beneath it.
 */
@Composable
fun VibeTheme(content: @Composable () -> Unit) {
    // Read once, so every role below comes from the same palette.
    val p = vibe
    // Starting from Material's own light or dark scheme keeps the roles not overridden here, such
    // as secondary and the containers, in step with the mode.
    val base = if (VibeThemeState.isDark) darkColorScheme() else lightColorScheme()
    // onPrimary is white in both modes because primary is the same accent in both.
    MaterialTheme(
        colorScheme = base.copy(
            primary = p.accent, onPrimary = Color.White, background = p.surface, onBackground = p.ink,
            surface = p.surface, onSurface = p.ink, surfaceVariant = p.surface2, onSurfaceVariant = p.muted,
            outline = p.line, error = p.danger,
        ),
        typography = vibeTypography,
        content = content,
    )
}
