/*
 * Pairs a rejected playback task with the readable reason it failed validation.
 */
package com.belnerel.liveassistant.domain.audio

import com.belnerel.liveassistant.domain.model.UnifiedPlaybackTask

data class TaskValidationError(
    val task: UnifiedPlaybackTask,
    val reason: String,
)
