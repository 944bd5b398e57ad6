/*
 * Clears playback store items for the config id in the given basic settings; no other settings
 * field is used.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.LiveCommentPlaybackQueueStore
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings

internal suspend fun clearPlaybackItems(
    playbackStore: LiveCommentPlaybackQueueStore,
    basicSettings: DirectorBasicSettings
) {
    playbackStore.clearItems(basicSettings.configId)
}
