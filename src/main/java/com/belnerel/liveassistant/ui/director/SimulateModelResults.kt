/*
 * Fills in a simulated model result for a task waiting on the model, passing the normal comment
 * character limit from the basic settings to the task processor, then saves the updated task. An
 * empty list leaves the store untouched.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.LiveCommentReplyTaskStore
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyTask
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyTaskProcessor

internal suspend fun simulateModelResults(waitingModelTasks: List<LiveCommentReplyTask>, taskStore: LiveCommentReplyTaskStore, basicSettings: DirectorBasicSettings) {
    // Only the first waiting task gets a simulated model result per run.
    waitingModelTasks.take(1).forEach { task ->
        taskStore.updateTask(LiveCommentReplyTaskProcessor.simulateModelResult(task, basicSettings.normalCommentMaxChars))
    }
}
