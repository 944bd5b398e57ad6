package com.belnerel.liveassistant.ui.design

import androidx.compose.ui.unit.dp

object BossSpacing {
    /**
     * Steps of 4dp, ending with 24 and 32.
     */
    val Xs = 4.dp
    val Sm = 8.dp
    val Md = 12.dp
    val Lg = 16.dp
    val Xl = 24.dp
    val Xxl = 32.dp
}
