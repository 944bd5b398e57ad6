/*
 * Orders requests so that a higher scene priority comes first; the arguments are swapped, so a
 * priority of 3 sorts before a priority of 1.
 */
package com.belnerel.liveassistant.ui.live

import com.belnerel.liveassistant.domain.audio.LiveAudioPlaybackRequest

internal class AdminInterruptPriorityDescending : Comparator<LiveAudioPlaybackRequest> {
    override fun compare(a: LiveAudioPlaybackRequest, b: LiveAudioPlaybackRequest): Int =
        compareValues(b.sceneType.priority, a.sceneType.priority)
}
