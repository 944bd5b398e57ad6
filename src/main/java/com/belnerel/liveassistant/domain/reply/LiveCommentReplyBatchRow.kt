/*
 * Bundles one parsed comment with the decision, task and log built from it.
 */
package com.belnerel.liveassistant.domain.reply

data class LiveCommentReplyBatchRow(
    val item: LiveCommentReplyBatchItem,
    val decision: LiveCommentReplyDecision,
    val task: LiveCommentReplyTask,
    val log: LiveCommentReplyLog
)
