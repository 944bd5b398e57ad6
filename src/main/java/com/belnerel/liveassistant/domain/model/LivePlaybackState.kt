/*
 * Immutable snapshot of playback: status, the current item's fields held flat, progress, upcoming
 * text, queue and history. updatedAt is stamped at construction, and copy() keeps the old value
 * unless a new one is passed.
 */
package com.belnerel.liveassistant.domain.model

data class LivePlaybackState(
    val status: LivePlaybackStatus = LivePlaybackStatus.IDLE,
    val currentModuleName: String = "",
    val currentText: String = "",
    val currentSourcePackName: String = "",
    val currentSourceLineNumber: Int? = null,
    val currentSceneType: String = "COLD_SCENE",
    val currentAudioPath: String = "",
    val currentAudioUrl: String = "",
    val currentResolvedAudioUrl: String = "",
    val progressSeconds: Int = 0,
    val durationSeconds: Int = 0,
    val nextText: String = "",
    val queue: List<LivePlaybackQueueItem> = emptyList(),
    val history: List<LivePlaybackQueueItem> = emptyList(),
    val updatedAt: Long = System.currentTimeMillis()
) {
    /**
     * Chinese display label for each status; the when is exhaustive, so any new status needs a
     * branch here.
     */
    val statusText: String get() = when (status) {
        LivePlaybackStatus.IDLE -> "待播放"
        LivePlaybackStatus.PLAYING -> "播放中"
        LivePlaybackStatus.PAUSED -> "已暂停"
        LivePlaybackStatus.FINISHED -> "已结束"
        LivePlaybackStatus.ERROR -> "异常"
    }
    /**
     * Judged by currentText alone: blank or whitespace-only text means there is no current item.
     */
    val hasCurrent: Boolean get() = currentText.isNotBlank()
}
