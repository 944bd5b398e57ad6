/*
 * Moves each ready-to-play task to its played state: the task processor builds the updated task
 * and the task store saves it, one task at a time.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.LiveCommentReplyTaskStore
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyTask
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyTaskProcessor

internal suspend fun markPlayed(readyToPlayTasks: List<LiveCommentReplyTask>, taskStore: LiveCommentReplyTaskStore) {
    readyToPlayTasks.forEach { task ->
        taskStore.updateTask(LiveCommentReplyTaskProcessor.markPlayed(task))
    }
}
