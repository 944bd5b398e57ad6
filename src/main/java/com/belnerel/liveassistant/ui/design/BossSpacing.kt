/*
 * Spacing scale in dp from 4 to 32, named by size.
 */
package com.belnerel.liveassistant.ui.design

import androidx.compose.ui.unit.dp

object BossSpacing {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
    val xxl = 32.dp
}
