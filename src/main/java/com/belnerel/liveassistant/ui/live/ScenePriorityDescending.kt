/*
 * Orders playback requests by scene priority, highest first, by passing b's priority before a's to
 * compareValues.
 */
package com.belnerel.liveassistant.ui.live

import com.belnerel.liveassistant.domain.audio.LiveAudioPlaybackRequest

internal class ScenePriorityDescending : Comparator<LiveAudioPlaybackRequest> {
    override fun compare(a: LiveAudioPlaybackRequest, b: LiveAudioPlaybackRequest): Int =
        compareValues(b.sceneType.priority, a.sceneType.priority)
}
