/*
 * Stores a batch of ingest results: every result's event goes to eventStore in one appendEvents
 * call, then each result's log and task are appended one result at a time, in list order.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.LiveCommentEventStore
import com.belnerel.liveassistant.data.local.LiveCommentReplyLogStore
import com.belnerel.liveassistant.data.local.LiveCommentReplyTaskStore
import com.belnerel.liveassistant.domain.live.LiveCommentIngestResult

internal suspend fun appendIngestResults(
    eventStore: LiveCommentEventStore,
    ingestResults: List<LiveCommentIngestResult>,
    logStore: LiveCommentReplyLogStore,
    taskStore: LiveCommentReplyTaskStore
) {
    eventStore.appendEvents(ingestResults.map { result -> result.event })
    ingestResults.forEach { ingestResult ->
        logStore.appendLog(ingestResult.log)
        taskStore.appendTask(ingestResult.task)
    }
}
