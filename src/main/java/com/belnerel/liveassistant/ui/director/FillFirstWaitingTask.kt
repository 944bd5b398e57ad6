/*
 * Turns manually entered model text into a filled reply task, saves it, and clears the entry
 * afterwards.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.LiveCommentReplyTaskStore
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyTask
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyTaskProcessor

internal suspend fun fillFirstWaitingTask(
    taskStore: LiveCommentReplyTaskStore,
    task: LiveCommentReplyTask,
    basicSettings: DirectorBasicSettings,
    manualModelResultText: MutableState<String>
) {
    // The raw text goes in together with the normal-comment character limit from the basic
    // settings.
    val filled = LiveCommentReplyTaskProcessor.fillModelResult(
        task,
        manualModelResultText.value,
        basicSettings.normalCommentMaxChars
    )

    taskStore.updateTask(filled)
    // Reached only after the update call returns, so a save that throws leaves the typed text in
    // place.
    manualModelResultText.value = ""
}
