/*
 * Cleanup for a Compose DisposableEffect that stops a promo recording when the effect leaves
 * composition.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.ui.mine.VoiceCloneRecorder
import kotlinx.coroutines.Job

/**
 * DisposableEffect 释放时：取消录音任务，若仍在录音则停止并取消录音。
 */
class PromoRecordingDisposable(
    private val promoRecorder: VoiceCloneRecorder,
    private val promoRecordJob: MutableState<Job?>,
    private val promoRecording: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // The job is cancelled and cleared first; the recorder is cancelled only while the flag
        // still says recording, and the flag is reset before that call.
        promoRecordJob.value?.cancel(); promoRecordJob.value = null
        if (promoRecording.value) {
            promoRecording.value = false
            promoRecorder.cancel()
        }
    }
}
