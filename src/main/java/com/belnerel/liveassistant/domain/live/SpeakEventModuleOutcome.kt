package com.belnerel.liveassistant.domain.live

import android.content.Context
import android.util.Log

import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.domain.audio.DirectorPlaybackPolicy
import com.belnerel.liveassistant.domain.audio.LiveAudioSceneType

/**
 * 事件类场景——委托 [DanmakuPollingManager.ttsAndPlay] 单一 TTS+播放链。
 *
 * 入队/开播/中止回调同步 modulePlaybackGate 的冷却状态；失败时记日志、
 * 在 [DanmakuPollingManager._lastMessage] 给出提示并清除在途标记。
 */
internal suspend fun speakEventModuleOutcome(
    ctx: Context,
    backend: BossBackendSettings,
    configId: String,
    voice: String,
    sceneType: LiveAudioSceneType,
    speakText: String,
    name: String,
    policy: DirectorPlaybackPolicy,
    highFlowInteractive: Boolean,
    cooldownKey: String,
    moduleCooldownSec: Int,
): DanmakuPollingManager.SpeakOutcome {
    val spokenText = speakText

    // Enqueue, start and abort all report a path under the same cooldownKey.
    val onEnqueued: (String) -> Unit = { path ->
        DanmakuPollingManager.modulePlaybackGate.markEnqueued(cooldownKey = cooldownKey, path = path)
    }
    // Only the start callback passes cooldownSec and the current time, so the module cooldown is
    // counted from when playback begins, not from enqueue.
    val onStarted: (String) -> Unit = { path ->
        DanmakuPollingManager.modulePlaybackGate.markStarted(
            cooldownKey = cooldownKey, path = path, cooldownSec = moduleCooldownSec,
            nowMs = System.currentTimeMillis(),
        )
    }
    val onAborted: (String) -> Unit = { path ->
        DanmakuPollingManager.modulePlaybackGate.markAborted(cooldownKey = cooldownKey, path = path)
    }
    // Failure clears the in-flight mark for cooldownKey; the log keeps the first 160 characters of
    // the message and the status text the first 60.
    val onFailed: (String) -> Unit = { message ->
        Log.w("BossDanmaku", "事件播报失败 scene=${sceneType.name}: ${message.take(160)}")
        DanmakuPollingManager._lastMessage.value =
            "⚠${sceneType.label}播报失败：${message.take(60)}"
        DanmakuPollingManager.modulePlaybackGate.clearInFlight(cooldownKey = cooldownKey)
    }

    return DanmakuPollingManager.ttsAndPlay(
        ctx = ctx,
        backend = backend,
        configId = configId,
        voice = voice,
        sceneType = sceneType,
        spokenText = spokenText,
        originalText = "",  // 事件类无原始文案
        viewerName = name,
        replyPolicy = policy,
        onEnqueued = onEnqueued,
        onStarted = onStarted,
        onAborted = onAborted,
        onFailed = onFailed,
        highFlowInteractive = highFlowInteractive,
    )
}
