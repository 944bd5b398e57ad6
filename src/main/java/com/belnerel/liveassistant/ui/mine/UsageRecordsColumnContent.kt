/*
 * Shows a usage summary inside a column: a placeholder message when there is no summary or no
 * daily entries, otherwise three total rows, a divider and the per-day rows.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.belnerel.liveassistant.data.remote.BossUsageSummary
import com.belnerel.liveassistant.ui.design.BossDivider
import com.belnerel.liveassistant.ui.design.BossSpacing

/**
 * Reads usageSummary.value, so this content recomposes whenever the summary is replaced.
 */
@Composable
internal fun ColumnScope.UsageRecordsColumnContent(
    usageSummary: MutableState<BossUsageSummary?>,
) {
    val summary = usageSummary.value
    // A null summary and an empty daily list both take this early return, which is what lets the
    // non-null assertions below run.
    if (summary == null || summary.daily.isEmpty()) {
        Text("近 7 天暂无算力消耗记录。", style = MaterialTheme.typography.bodyMedium)
        return
    }
    FormalInfoRow("话术生成", "${usageSummary.value!!.totals.scriptChars} 字")
    FormalInfoRow("固定语音", "${usageSummary.value!!.totals.fixedTtsChars} 字")
    FormalInfoRow(
        "直播语音",
        "${usageSummary.value!!.totals.liveRealtimeChars} 字",
    )
    // If daily is non-empty but every entry is zero, the totals and this divider still show with
    // no day rows after it.
    BossDivider(Modifier.padding(vertical = BossSpacing.sm))
    // Only days with any recorded usage get a row.
    usageSummary.value!!.daily.forEach { usage ->
        if (usage.scriptChars > 0L || usage.fixedTtsChars > 0L || usage.liveRealtimeChars > 0L) {
            // A day with counts 0, 0 and 5 still passes the check above and renders as 话术0 · 固定0 ·
            // 直播5.
            FormalInfoRow(
                usage.date,
                "话术${usage.scriptChars} · 固定${usage.fixedTtsChars} · 直播${usage.liveRealtimeChars}",
            )
        }
    }
}
