/*
 * Deletes the stored events, reply logs, reply tasks and playback queue items for the config id
 * taken from the basic settings, one store after another.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.LiveCommentEventStore
import com.belnerel.liveassistant.data.local.LiveCommentPlaybackQueueStore
import com.belnerel.liveassistant.data.local.LiveCommentReplyLogStore
import com.belnerel.liveassistant.data.local.LiveCommentReplyTaskStore
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings

internal suspend fun clearBasicSettingsData(
    eventStore: LiveCommentEventStore,
    basicSettings: DirectorBasicSettings,
    logStore: LiveCommentReplyLogStore,
    taskStore: LiveCommentReplyTaskStore,
    playbackStore: LiveCommentPlaybackQueueStore
) {
    // The calls run in sequence, so if one throws, the stores after it are not cleared.
    eventStore.clearEvents(basicSettings.configId)
    logStore.clearLogs(basicSettings.configId)
    taskStore.clearTasks(basicSettings.configId)
    playbackStore.clearItems(basicSettings.configId)
}
