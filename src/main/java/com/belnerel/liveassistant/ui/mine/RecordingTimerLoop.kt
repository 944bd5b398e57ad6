/*
 * Updates the elapsed recording seconds about once a second until the recording flag turns false.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Ticks [recordingSeconds] while [recording] is true. */
internal suspend fun recordingTimerLoop(
    recording: MutableState<Boolean>,
    recordingStartedAt: MutableState<Long>,
    recordingSeconds: MutableState<Int>,
) {
    while (recording.value) {
        // Elapsed time is computed from the clock, not from counted ticks, so delay drift does not
        // build up; for example, 3500 ms elapsed gives 3.
        recordingSeconds.value =
            ((System.currentTimeMillis() - recordingStartedAt.value) / 1000).toInt()
        delay(1000)
    }
}
