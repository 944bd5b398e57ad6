/*
 * Closes out a finished playback by storing the item as DONE. When the source reply task is in the
 * given list, that task is also marked played and saved.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.LiveCommentPlaybackQueueStore
import com.belnerel.liveassistant.data.local.LiveCommentReplyTaskStore
import com.belnerel.liveassistant.domain.reply.LiveCommentPlaybackItem
import com.belnerel.liveassistant.domain.reply.LiveCommentPlaybackStatus
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyTask
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyTaskProcessor

internal suspend fun finishPlayingItem(
    playbackStore: LiveCommentPlaybackQueueStore,
    playing: LiveCommentPlaybackItem,
    configTasks: List<LiveCommentReplyTask>,
    taskStore: LiveCommentReplyTaskStore
) {
    // Only status and reason change; every other field is copied from the playing item.
    val item = playing.copy(
        status = LiveCommentPlaybackStatus.DONE,
        reason = "播放完成"
    )

    playbackStore.updateItem(item)

    // The reply task that produced this playback item is marked as played too.
    val sourceTask = configTasks.firstOrNull { it.id == playing.replyTaskId }
    // With no matching id, only the playback item is updated.
    if (sourceTask != null) {
        val played = LiveCommentReplyTaskProcessor.markPlayed(sourceTask)
        taskStore.updateTask(played)
    }
}
