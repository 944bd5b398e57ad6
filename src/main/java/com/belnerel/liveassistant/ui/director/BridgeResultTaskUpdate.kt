/*
 * Saves each updated reply task from a TTS bridge result to the task store, one call per task; an
 * empty list does nothing.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.LiveCommentReplyTaskStore
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyTtsBridgeResult

internal suspend fun bridgeResultTaskUpdate(
    bridgeResult: LiveCommentReplyTtsBridgeResult,
    taskStore: LiveCommentReplyTaskStore
) {
    bridgeResult.updatedReplyTasks.forEach { task -> taskStore.updateTask(task) }
}
