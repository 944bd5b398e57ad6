/*
 * Persists a reply batch row by row in list order, appending each row's log before its task; an
 * empty batch writes nothing to either store.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.LiveCommentReplyLogStore
import com.belnerel.liveassistant.data.local.LiveCommentReplyTaskStore
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyBatchResult

internal suspend fun appendBatchRows(batchResult: LiveCommentReplyBatchResult, logStore: LiveCommentReplyLogStore, taskStore: LiveCommentReplyTaskStore) {
    batchResult.rows.forEach { row ->
        logStore.appendLog(row.log)
        taskStore.appendTask(row.task)
    }
}
