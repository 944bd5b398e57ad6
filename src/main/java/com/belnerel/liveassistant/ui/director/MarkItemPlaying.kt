/*
 * Moves a playback item to PLAYING with a start reason and saves it.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.LiveCommentPlaybackQueueStore
import com.belnerel.liveassistant.domain.reply.LiveCommentPlaybackItem
import com.belnerel.liveassistant.domain.reply.LiveCommentPlaybackStatus

internal suspend fun markItemPlaying(
    playbackStore: LiveCommentPlaybackQueueStore,
    playable: LiveCommentPlaybackItem
) {
    // Other fields, including the reply task id, stay as they were on the given item.
    val item = playable.copy(
        status = LiveCommentPlaybackStatus.PLAYING,
        reason = "开始播放"
    )

    playbackStore.updateItem(item)
}
