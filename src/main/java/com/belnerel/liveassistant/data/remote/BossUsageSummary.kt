/*
 * Groups a day count, an entry total, a BossUsageTotals value and a BossDailyUsage list.
 */
package com.belnerel.liveassistant.data.remote

data class BossUsageSummary(
    val days: Int,
    val totalEntries: Int,
    val totals: BossUsageTotals,
    val daily: List<BossDailyUsage>,
)
