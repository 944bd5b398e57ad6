/*
 * Records one reply decision for the current viewer comment by building and saving a log entry,
 * then building and saving a reply task from the same settings id, viewer name, comment text and
 * decision. Both records read the name and text from Compose state when they are built.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.LiveCommentReplyLogStore
import com.belnerel.liveassistant.data.local.LiveCommentReplyTaskStore
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyDecision
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyRuntime
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyTaskFactory

internal suspend fun appendReplyLogAndTask(
    logStore: LiveCommentReplyLogStore,
    basicSettings: DirectorBasicSettings,
    nextDecision: LiveCommentReplyDecision,
    taskStore: LiveCommentReplyTaskStore,
    viewerNameState: MutableState<String>,
    commentTextState: MutableState<String>
) {
    val log = LiveCommentReplyRuntime.buildLog(
        basicSettings.configId,
        viewerNameState.value,
        commentTextState.value,
        nextDecision
    )
    // The log is saved before the task is built, so if saving the log throws, no task is stored.
    logStore.appendLog(log)

    // Only the task builder, not the log builder, is given the ignored-comment keywords from
    // settings.
    val task = LiveCommentReplyTaskFactory.fromDecision(
        basicSettings.configId,
        viewerNameState.value,
        commentTextState.value,
        nextDecision,
        basicSettings.ignoredCommentKeywords
    )

    taskStore.appendTask(task)
}
