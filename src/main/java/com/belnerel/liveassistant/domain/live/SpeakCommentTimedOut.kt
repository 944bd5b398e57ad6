package com.belnerel.liveassistant.domain.live

import android.content.Context

import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.domain.audio.DirectorPlaybackPolicy
import com.belnerel.liveassistant.domain.audio.LiveAudioSceneType

/**
 * 弹幕回复：以 [LiveAudioSceneType.COMMENT_REPLY] 场景委托 [DanmakuPollingManager.ttsAndPlay]。
 *
 * 未给出回复文案覆盖时，原评论文本作为 originalText 传入。
 */
internal suspend fun speakCommentTimedOut(
    ctx: Context,
    backend: BossBackendSettings,
    configId: String,
    voice: String,
    replyTextOverride: String,
    text: String,
    safeViewerName: String,
    effectivePrompt: String,
    replyPolicy: DirectorPlaybackPolicy,
    highFlowInteractive: Boolean,
): DanmakuPollingManager.SpeakOutcome =
    DanmakuPollingManager.ttsAndPlay(ctx, backend, configId, voice, LiveAudioSceneType.COMMENT_REPLY,
        replyTextOverride,
        if (replyTextOverride.isBlank()) text else "",
        safeViewerName, effectivePrompt, replyPolicy, text,
        highFlowInteractive = highFlowInteractive)
