/*
 * Passes only the new items of a queue build result to the playback store's append call; other
 * result fields are unused.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.LiveCommentPlaybackQueueStore
import com.belnerel.liveassistant.domain.reply.LiveCommentPlaybackQueueBuildResult

internal suspend fun appendPlaybackItems(
    playbackStore: LiveCommentPlaybackQueueStore,
    buildResult: LiveCommentPlaybackQueueBuildResult
) {
    playbackStore.appendItems(buildResult.newItems)
}
