/*
 * Orders playback requests by scene priority, lowest first, by comparing each request's sceneType
 * priority with compareValues.
 */
package com.belnerel.liveassistant.ui.live

import com.belnerel.liveassistant.domain.audio.LiveAudioPlaybackRequest

internal class ScenePriorityAscending : Comparator<LiveAudioPlaybackRequest> {
    override fun compare(a: LiveAudioPlaybackRequest, b: LiveAudioPlaybackRequest): Int =
        compareValues(a.sceneType.priority, b.sceneType.priority)
}
