/*
 * Checks stored audio-pack states for any cold-scene clip that is ready to play, picking cold
 * items by their id prefix.
 */
package com.belnerel.liveassistant.ui.live

import com.belnerel.liveassistant.data.local.ScriptAudioPackStoredItemState
import com.belnerel.liveassistant.domain.audio.DirectorVoiceReadiness

/**
 * Any id starting with cold_ counts; for example, both cold_scene_3 and cold_intro match.
 */
fun isColdFixedAudioItemId(itemId: String): Boolean =
    itemId.startsWith("cold_scene_") || itemId.startsWith("cold_")

// True when at least one cold item has current, generated audio with a local file or URL.
fun hasPlayableColdFixedAudio(
    states: Map<String, ScriptAudioPackStoredItemState>,
    selectedVoiceId: String,
): Boolean =
    states
        .filterKeys(::isColdFixedAudioItemId)
        .values
        .any { state ->
            if (state.audioPackSchemaVersion < 2) return@any false
            // Only GENERATED or PLAYING items count, so other statuses are rejected even when a
            // file exists.
            if (state.status != "GENERATED" && state.status != "PLAYING") return@any false
            // Audio made for a voice other than the selected one is treated as stale by
            // DirectorVoiceReadiness and skipped.
            if (!DirectorVoiceReadiness.isGeneratedAudioCurrent(state.voiceId, selectedVoiceId)) {
                return@any false
            }
            state.localAudioPath.isNotBlank() || state.resolvedAudioUrl.isNotBlank()
        }
