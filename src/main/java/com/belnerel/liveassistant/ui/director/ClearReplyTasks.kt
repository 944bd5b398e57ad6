/*
 * Clears stored reply tasks for the configuration whose id the basic settings carry, passing the
 * work straight to the task store.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.LiveCommentReplyTaskStore
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings

internal suspend fun clearReplyTasks(taskStore: LiveCommentReplyTaskStore, basicSettings: DirectorBasicSettings) {
    taskStore.clearTasks(basicSettings.configId)
}
