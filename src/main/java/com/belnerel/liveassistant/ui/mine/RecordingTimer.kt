package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Refreshes the elapsed recording seconds once per second while recording is active.
suspend fun runRecordingTimer(
    recording: MutableState<Boolean>,
    recordingStartedAt: MutableState<Long>,
    recordingSeconds: MutableState<Int>,
) {
    while (recording.value) {
        // Counts from the start timestamp rather than per tick, so delay drift never builds up;
        // 2,500 ms shows 2.
        recordingSeconds.value = ((System.currentTimeMillis() - recordingStartedAt.value) / 1000).toInt()
        delay(1_000)
    }
}
