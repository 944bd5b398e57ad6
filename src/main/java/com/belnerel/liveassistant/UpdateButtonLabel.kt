package com.belnerel.liveassistant

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

// Label of the update button: shows the download progress while it is within 0..100.
private class UpdateButtonLabel(
    private val startupProgress: MutableState<Int>,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        // Recomposes unless bits 0 and 4 of changed equal 16 and the composer may skip.
        if (((changed and 17) != 16 || !composer.skipping)) {
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(
                    396714178,
                    changed,
                    -1,
                    "com.belnerel.liveassistant.BossLiveAssistantApp.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:961)"
                )
            }
            val updateProgress = startupProgress.value
            // The range is inclusive: 0 and 100 show progress, so 42 gives "下载中 42%". Any value
            // outside the range, such as -1 or 101, shows "去更新".
            val updateLabel =
                if ((updateProgress in 0..100))
                    "下载中 ${startupProgress.value}%"
                else
                    "去更新";
            Text(text = updateLabel);
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            };Unit
        } else {
            composer.skipToGroupEnd();Unit
        }
    }
}
