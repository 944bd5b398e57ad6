/*
 * Wraps another comparator and, only when it reports a tie, puts the request with the smaller
 * enqueuedAt first. Equal priorities therefore keep the order in which they were enqueued.
 */
package com.belnerel.liveassistant.ui.live

import com.belnerel.liveassistant.domain.audio.LiveAudioPlaybackRequest

internal class EnqueuedAtTieBreaker(
    private val previous: Comparator<LiveAudioPlaybackRequest>,
) : Comparator<LiveAudioPlaybackRequest> {
    override fun compare(a: LiveAudioPlaybackRequest, b: LiveAudioPlaybackRequest): Int {
        val byPrimary = previous.compare(a, b)
        return if (byPrimary != 0) byPrimary else a.enqueuedAt.compareTo(b.enqueuedAt)
    }
}
