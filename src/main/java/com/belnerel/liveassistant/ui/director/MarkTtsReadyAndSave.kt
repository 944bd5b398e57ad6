/*
 * Saves the TTS-ready version of a reply task. The task processor produces it, and that result,
 * not the passed task, goes to the store.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.LiveCommentReplyTaskStore
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyTask
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyTaskProcessor

internal suspend fun markTtsReadyAndSave(
    taskStore: LiveCommentReplyTaskStore,
    task: LiveCommentReplyTask
) {
    taskStore.updateTask(
        LiveCommentReplyTaskProcessor.markTtsReady(task)
    )
}
