/*
 * Writes a full-auto workflow result into the task and playback stores: each updated task and
 * playback item is saved through its store's update call, then items whose ids are missing from
 * the config's current queue are appended.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.LiveCommentPlaybackQueueStore
import com.belnerel.liveassistant.data.local.LiveCommentReplyTaskStore
import com.belnerel.liveassistant.domain.reply.LiveCommentFullAutoWorkflowResult
import com.belnerel.liveassistant.domain.reply.LiveCommentPlaybackItem

internal suspend fun applyWorkflowResult(
    result: LiveCommentFullAutoWorkflowResult,
    configPlaybackItems: List<LiveCommentPlaybackItem>,
    playbackStore: LiveCommentPlaybackQueueStore,
    taskStore: LiveCommentReplyTaskStore
) {
    result.updatedReplyTasks.forEach { task ->
        taskStore.updateTask(task)
    }
    result.updatedPlaybackItems.forEach { item ->
        playbackStore.updateItem(item)
    }

    // Append only the playback items that are not already queued for this config.
    val configItemIds = configPlaybackItems.map { item -> item.id }.toSet()
    // For example, with queue ids {a, b} and updated items a and c, both get updateItem and only c
    // is appended.
    playbackStore.appendItems(
        result.updatedPlaybackItems.filterNot { item -> item.id in configItemIds }
    )
}
