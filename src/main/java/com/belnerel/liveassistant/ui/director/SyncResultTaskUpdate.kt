/*
 * Writes each task in a TTS sync result's updated list back to the task store in list order; an
 * empty list writes nothing.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.LiveCommentReplyTaskStore
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyTtsSyncResult

internal suspend fun syncResultTaskUpdate(
    syncResult: LiveCommentReplyTtsSyncResult,
    taskStore: LiveCommentReplyTaskStore
) {
    syncResult.updatedTasks.forEach { task ->
        taskStore.updateTask(task)
    }
}
