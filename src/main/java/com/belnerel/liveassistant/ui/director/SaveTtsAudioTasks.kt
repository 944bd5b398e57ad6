/*
 * Writes the whole updated list of TTS audio tasks to the task store in one call.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.TtsAudioTaskStore
import com.belnerel.liveassistant.domain.model.TtsAudioTask

private suspend fun saveTtsAudioTasks(
    ttsAudioTaskStore: TtsAudioTaskStore,
    updatedTasks: List<TtsAudioTask>
) {
    ttsAudioTaskStore.saveTasks(updatedTasks)
}
