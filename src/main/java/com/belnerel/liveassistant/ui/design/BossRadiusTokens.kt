/*
 * Corner radii in dp per component; BossShapes repeats these numbers as literals.
 */
package com.belnerel.liveassistant.ui.design

import androidx.compose.ui.unit.dp

object BossRadiusTokens {
    val Card = 12.dp
    val Input = 10.dp
    val Button = 12.dp
    val Chip = 8.dp
    val Sheet = 24.dp
}
