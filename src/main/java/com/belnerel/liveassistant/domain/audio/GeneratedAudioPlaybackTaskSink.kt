/*
 * Submits a playback task and reports acceptance or failure through a Kotlin Result.
 */
package com.belnerel.liveassistant.domain.audio

import com.belnerel.liveassistant.domain.model.UnifiedPlaybackTask

interface GeneratedAudioPlaybackTaskSink {
    fun submit(task: UnifiedPlaybackTask): Result<Unit>
}
