/*
 * Fixed dp sizes for buttons, touch targets, bottom navigation and card elevation.
 */
package com.belnerel.liveassistant.ui.design

import androidx.compose.ui.unit.dp

object BossDimensions {
    val ButtonHeight = 48.dp
    val TouchTarget = 48.dp
    val BottomNavHeight = 72.dp
    val CardElevation = 1.dp
}
