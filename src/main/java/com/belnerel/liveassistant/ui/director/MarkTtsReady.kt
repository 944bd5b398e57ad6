/*
 * Advances each task waiting on speech synthesis: the task processor builds its TTS-ready form and
 * the task store saves it, one task at a time.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.LiveCommentReplyTaskStore
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyTask
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyTaskProcessor

internal suspend fun markTtsReady(waitingTtsTasks: List<LiveCommentReplyTask>, taskStore: LiveCommentReplyTaskStore) {
    waitingTtsTasks.forEach { task ->
        taskStore.updateTask(LiveCommentReplyTaskProcessor.markTtsReady(task))
    }
}
