/*
 * Applies per-config live overrides of interruptibility to cold-scene requests and leaves the
 * policies of other scenes as they are.
 */
package com.belnerel.liveassistant.domain.audio

object ColdInterruptLiveConfig {
    fun effectivePolicy(
        request: LiveAudioPlaybackRequest,
        overrides: Map<String, Boolean>
    ): DirectorPlaybackPolicy? {
        val base = request.runtimePolicy ?: return null
        if (request.sceneType != LiveAudioSceneType.COLD_SCENE) return base
        // Overrides are keyed by configId, so with no entry the base policy is returned unchanged,
        // and otherwise only canBeInterrupted is replaced.
        val allow = overrides[request.configId] ?: return base
        return base.copy(canBeInterrupted = allow)
    }
}
