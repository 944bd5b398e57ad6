/*
 * Fixed ARGB colour palette for Compose UI; several entries only alias another entry's value.
 */
package com.belnerel.liveassistant.ui.design

import androidx.compose.ui.graphics.Color

object BossColors {
    val Primary = Color(0xFF2563EB)
    val PrimaryDark = Color(0xFF1D4ED8)
    val PrimarySoft = Color(0xFFEAF2FF)
    val PageBackground = Color(0xFFF7F8FA)
    /**
     * Background, SurfaceAlt and TextMuted point at other entries, so changing the source changes
     * the alias too.
     */
    val Background = PageBackground
    val Surface = Color(0xFFFFFFFF)
    val SurfaceSecondary = Color(0xFFF4F6F8)
    val SurfaceAlt = SurfaceSecondary
    val TextPrimary = Color(0xFF182230)
    val TextSecondary = Color(0xFF667085)
    val TextTertiary = Color(0xFF98A2B3)
    val TextMuted = TextTertiary
    val Success = Color(0xFF16A34A)
    val SuccessSoft = Color(0xFFDCFCE7)
    val Warning = Color(0xFFD97706)
    val WarningSoft = Color(0xFFFEF3C7)
    val Error = Color(0xFFDC2626)
    val ErrorSoft = Color(0xFFFEE2E2)
    /**
     * Info has the same value as Primary but is a separate literal, so changing one leaves the
     * other unchanged.
     */
    val Info = Color(0xFF2563EB)
    val InfoSoft = Color(0xFFEFF6FF)
    val Running = Color(0xFF7C3AED)
    val Stopped = Color(0xFF64748B)
    val Border = Color(0xFFE4E7EC)
    val Divider = Color(0xFFEAECF0)
}
