/*
 * Marks each reply task in the given list that is ready to play as played and saves the changed
 * task to the task store.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.LiveCommentReplyTaskStore
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyTask
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyTaskProcessor
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyTaskState

internal suspend fun markReadyTasksPlayed(
    configTasks: List<LiveCommentReplyTask>,
    taskStore: LiveCommentReplyTaskStore
) {
    // Tasks in any other state are skipped and not written.
    val readyTasks = configTasks.filter { task ->
        task.status == LiveCommentReplyTaskState.READY_TO_PLAY
    }

    for (task in readyTasks) {
        val playedTask = LiveCommentReplyTaskProcessor.markPlayed(task)
        taskStore.updateTask(playedTask)
    }
}
