package com.belnerel.liveassistant

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Label of the update button: shows the download progress while it is within 0..100.
internal class UpdateButtonLabel(
    private val startupProgress: MutableState<Int>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        val updateProgress = startupProgress.value
        // The range is inclusive: 0 and 100 show progress, so 42 gives "下载中 42%". Any value
        // outside the range, such as -1 or 101, shows "去更新".
        val updateLabel =
            if ((updateProgress in 0..100))
                "下载中 ${startupProgress.value}%"
            else
                "去更新";
        Text(text = updateLabel);
    }
}
