package com.belnerel.liveassistant.ui.design

import androidx.compose.ui.unit.sp

/**
 * Each token is a Pair of sp values with the smaller first; for example, Body is 15.sp to 22.sp.
 * Read them with first and second.
 */
object BossTypographyTokens {
    val PageTitle = 22.sp to 30.sp
    val SectionTitle = 17.sp to 24.sp
    val CardTitle = 16.sp to 23.sp
    val Body = 15.sp to 22.sp
    val Secondary = 13.sp to 20.sp
    val Caption = 12.sp to 18.sp
    val Button = 15.sp to 20.sp
}
