/*
 * Adapts the GeneratedAudioOutput interface to the shared LiveAudioPlaybackCoordinator, forwarding
 * enqueue, cancel and mute calls straight through.
 */
package com.belnerel.liveassistant.domain.audio

import android.content.Context
import com.belnerel.liveassistant.ui.live.LiveAudioPlaybackCoordinator

/**
 * 将本地生成出来的 [LiveAudioPlaybackRequest] 交给现有本地播放协调器。
 */
class CoordinatorGeneratedAudioOutput(context: Context) : GeneratedAudioOutput {

    init {
        // The coordinator is configured at construction, so it is set up before any enqueue, and
        // it gets the application context rather than whatever context was passed in.
        LiveAudioPlaybackCoordinator.configure(context.applicationContext)
    }

    override fun enqueue(request: LiveAudioPlaybackRequest) {
        LiveAudioPlaybackCoordinator.enqueue(request)
    }

    override fun cancel(requestId: String?): Boolean {
        return LiveAudioPlaybackCoordinator.cancel(requestId)
    }

    override fun setMuted(muted: Boolean) {
        LiveAudioPlaybackCoordinator.setMuted(muted)
    }
}
