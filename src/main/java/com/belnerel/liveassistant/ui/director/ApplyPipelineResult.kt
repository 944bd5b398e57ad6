/*
 * Writes a pipeline result to storage: every updated reply task is saved, then the new playback
 * items are appended to the playback queue in one call.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.LiveCommentPlaybackQueueStore
import com.belnerel.liveassistant.data.local.LiveCommentReplyTaskStore
import com.belnerel.liveassistant.domain.reply.LiveCommentEndToEndPipelineResult

internal suspend fun applyPipelineResult(
    result: LiveCommentEndToEndPipelineResult,
    playbackStore: LiveCommentPlaybackQueueStore,
    taskStore: LiveCommentReplyTaskStore
) {
    result.updatedReplyTasks.forEach { task ->
        taskStore.updateTask(task)
    }

    playbackStore.appendItems(result.newPlaybackItems)
}
