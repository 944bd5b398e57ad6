/*
 * Stops live audio in a fixed order: TTS streaming, the playback runtime and its service, the
 * running flag, then danmaku polling and its stored TTS audio, and finally reports to the user.
 */
package com.belnerel.liveassistant.ui.live

import android.content.Context

import androidx.compose.runtime.MutableState

import com.belnerel.liveassistant.data.local.SoftwareDirectorTerminalStore
import com.belnerel.liveassistant.domain.audio.LiveTtsStreamPlayer
import com.belnerel.liveassistant.domain.live.DanmakuPollingManager
import com.belnerel.liveassistant.service.DirectorPlaybackService

internal suspend fun stopLiveAudio(
    context: Context,
    terminalStore: SoftwareDirectorTerminalStore,
    feedbackState: MutableState<String>
) {
    LiveTtsStreamPlayer.requestStop()
    SoftwareDirectorPlaybackRuntime.stop()
    DirectorPlaybackService.stop(context)
    terminalStore.setRunning(false)
    DanmakuPollingManager.stop()
    DanmakuPollingManager.clearAllTtsAudio(context)
    // Shown only after every stop step above returns without throwing.
    feedbackState.value = "已停止导播并清空本机 TTS 音频，当前方案已保留为下次默认方案。"
}
