/*
 * Helpers that link scene types and director TTS module configs to runtime playback policies.
 */
package com.belnerel.liveassistant.domain.audio

import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig

/**
 * Only the welcome, like and follow scenes map to a module key, and all others give null.
 */
fun LiveAudioSceneType.directorModuleKeyOrNull(): String? = when (this) {
    LiveAudioSceneType.WELCOME_NAMED -> "welcome"
    LiveAudioSceneType.LIKE_THANKS -> "like"
    LiveAudioSceneType.FOLLOW_THANKS -> "follow"
    else -> null
}

/**
 * 只取最新一批事件（末尾 latestCount 条）。
 */
fun <T> latestBatch(events: List<T>, latestCount: Int): List<T> {
    // Example: five events with latestCount 2 keep the last two, zero or a negative count yields
    // an empty list, and a count above the size returns all events.
    return if (latestCount <= 0) emptyList() else events.takeLast(latestCount)
}

/**
 * Copies each scheduling and interruption field one to one into the runtime policy.
 */
fun DirectorTtsModuleConfig.toRuntimePlaybackPolicy(): DirectorPlaybackPolicy {
    return DirectorPlaybackPolicy(
        moduleKey = moduleKey,
        maxItemsPerRound = maxItemsPerRound,
        processIntervalSeconds = processIntervalSeconds,
        cooldownSecondsAfterRound = cooldownSecondsAfterRound,
        minIntervalSeconds = minIntervalSeconds,
        maxQueueSize = maxQueueSize,
        allowInterruptOthers = allowInterruptOthers,
        canBeInterrupted = canBeInterrupted
    )
}
