/*
 * Builds the app's Material 3 theme from the Boss design tokens: a light and a dark color scheme,
 * a typography set resized from Material's defaults, and three shape sizes. BossTheme picks one
 * scheme by darkTheme and passes it, with the shared typography and shapes, to MaterialTheme
 * around the content.
 */
package com.belnerel.liveassistant.ui.design

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit

/**
 * Only the listed roles take token colors. Every other role, such as secondary, tertiary or
 * onError, keeps the lightColorScheme default.
 */
private val BossLightColors = lightColorScheme(
    primary = BossColors.Primary,
    onPrimary = Color.White,
    primaryContainer = BossColors.PrimarySoft,
    onPrimaryContainer = BossColors.PrimaryDark,
    background = BossColors.Background,
    onBackground = BossColors.TextPrimary,
    surface = BossColors.Surface,
    onSurface = BossColors.TextPrimary,
    surfaceVariant = BossColors.SurfaceAlt,
    onSurfaceVariant = BossColors.TextSecondary,
    outline = BossColors.Border,
    outlineVariant = BossColors.Divider,
    error = BossColors.Error,
    errorContainer = BossColors.ErrorSoft,
)

// The tokens hold light colors only; the dark scheme keeps Material's dark surfaces and takes the
// brand and error colors.
private val BossDarkColors = darkColorScheme(
    primary = BossColors.Primary,
    onPrimary = Color.White,
    error = BossColors.Error,
)

/**
 * Replaces only font size and line height: the pair's first value is the size and its second the
 * line height. Weight, family and letter spacing stay from the base style.
 */
private fun TextStyle.sized(token: Pair<TextUnit, TextUnit>): TextStyle =
    copy(fontSize = token.first, lineHeight = token.second)

/**
 * Starts from Material's default Typography, so any style not named here, such as displayLarge or
 * labelSmall, keeps its default. headlineSmall and titleLarge share the PageTitle size.
 */
private val BossTypography = Typography().let { base ->
    base.copy(
        headlineSmall = base.headlineSmall.sized(BossTypographyTokens.PageTitle),
        titleLarge = base.titleLarge.sized(BossTypographyTokens.PageTitle),
        titleMedium = base.titleMedium.sized(BossTypographyTokens.SectionTitle),
        titleSmall = base.titleSmall.sized(BossTypographyTokens.CardTitle),
        bodyLarge = base.bodyLarge.sized(BossTypographyTokens.Body),
        bodyMedium = base.bodyMedium.sized(BossTypographyTokens.Secondary),
        bodySmall = base.bodySmall.sized(BossTypographyTokens.Caption),
        labelLarge = base.labelLarge.sized(BossTypographyTokens.Button),
    )
}

/**
 * extraSmall and extraLarge are not set, so they keep the Material defaults.
 */
private val BossMaterialShapes = Shapes(
    small = BossShapes.Small,
    medium = BossShapes.Medium,
    large = BossShapes.Large,
)

@Composable
fun BossTheme(
    darkTheme: Boolean,
    content: @Composable () -> Unit,
) {
    // Only the color scheme depends on darkTheme; typography and shapes are the same in both
    // modes.
    MaterialTheme(
        colorScheme = if (darkTheme) BossDarkColors else BossLightColors,
        typography = BossTypography,
        shapes = BossMaterialShapes,
        content = content,
    )
}
