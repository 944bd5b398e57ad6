/*
 * Gets a failed form of a reply task from the task processor and passes that result to the task
 * store's update call.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.LiveCommentReplyTaskStore
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyTask
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyTaskProcessor

internal suspend fun markTaskFailedAndUpdate(
    taskStore: LiveCommentReplyTaskStore,
    task: LiveCommentReplyTask
) {
    taskStore.updateTask(LiveCommentReplyTaskProcessor.markFailed(task))
}
