/*
 * Rounded corner shapes ordered by radius; Sheet rounds only the top corners.
 */
package com.belnerel.liveassistant.ui.design

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object BossShapes {
    val Small = RoundedCornerShape(8.dp)
    val Medium = RoundedCornerShape(10.dp)
    val Card = RoundedCornerShape(12.dp)
    val Large = RoundedCornerShape(16.dp)
    val Sheet = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
    /**
     * RoundedCornerShape clamps each corner to half the shorter side, so 999.dp gives fully round
     * ends.
     */
    val Pill = RoundedCornerShape(999.dp)
}
