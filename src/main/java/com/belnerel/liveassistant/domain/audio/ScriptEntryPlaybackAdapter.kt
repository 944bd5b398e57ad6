/*
 * Converts a script entry into a unified playback task built from its local audio file, or returns
 * null when the entry cannot be played. An entry must be enabled, in READY status and have a
 * non-blank local audio path. The entry id serves as the speech item id and as the fallback asset
 * id, and the module type string selects the task type.
 */
package com.belnerel.liveassistant.domain.audio

import com.belnerel.liveassistant.domain.model.ScriptEntry
import com.belnerel.liveassistant.domain.model.ScriptEntryGenerationStatus
import com.belnerel.liveassistant.domain.model.UnifiedPlaybackTask
import com.belnerel.liveassistant.domain.model.UnifiedTaskType

object ScriptEntryPlaybackAdapter {
    fun toTask(entry: ScriptEntry): UnifiedPlaybackTask? {
        if (!entry.enabled) return null
        if (entry.generationStatus != ScriptEntryGenerationStatus.READY) return null
        if (entry.localAudioPath.isBlank()) return null
        return UnifiedPlaybackTaskFactory.buildFromAsset(
            configId = entry.configId,
            assetLocalPath = entry.localAudioPath,
            speechItemId = entry.entryId,
            audioAssetId = entry.audioAssetId.ifBlank { entry.entryId },
            displayText = entry.textContent,
            taskType = moduleTypeToTaskType(entry.moduleType)
        )
    }

    /**
     * Matching is exact and case-sensitive. Any unrecognised module type falls back to COLD_SCENE,
     * the same result as "cold_scene".
     */
    private fun moduleTypeToTaskType(moduleType: String): UnifiedTaskType = when (moduleType) {
        "welcome" -> UnifiedTaskType.VIEWER_ENTER_AUDIO
        "like" -> UnifiedTaskType.VIEWER_LIKE_AUDIO
        "follow" -> UnifiedTaskType.VIEWER_FOLLOW_AUDIO
        "product_explain" -> UnifiedTaskType.PRODUCT_EXPLAIN
        "cold_scene" -> UnifiedTaskType.COLD_SCENE
        "closing_deal" -> UnifiedTaskType.CLOSING_DEAL
        else -> UnifiedTaskType.COLD_SCENE
    }
}
