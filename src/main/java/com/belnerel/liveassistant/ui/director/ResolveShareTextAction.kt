/*
 * Connects the basic-settings panel's Compose state to directorBasicSettingsPanelResolveShareText,
 * which resolves a live-room share text with the backend client and settings. Only shareText is
 * unwrapped; the error, progress, response and room-field states are passed as MutableState
 * holders that the callee can update.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.dto.BossBackendLiveRoomResolveResponse
import com.belnerel.liveassistant.domain.model.DirectorConfig

/** 基础设置面板：解析直播分享文本。 */
internal suspend fun resolveShareTextAction(
    shareText: MutableState<String>,
    settings: BossBackendSettings,
    client: BossBackendClient,
    config: DirectorConfig,
    resolveError: MutableState<String?>,
    isResolving: MutableState<Boolean>,
    resolveResult: MutableState<BossBackendLiveRoomResolveResponse?>,
    liveRoomId: MutableState<String?>,
    liveRoomInternalId: MutableState<String?>,
    liveRoomTitle: MutableState<String>,
    anchorName: MutableState<String>,
    liveStatus: MutableState<String>,
    platformName: MutableState<String>,
    roomName: MutableState<String>
) {
    // The text is read once here, so edits made while this call suspends do not change what is
    // resolved.
    directorBasicSettingsPanelResolveShareText(
        shareText = shareText.value,
        settings = settings,
        client = client,
        config = config,
        resolveError = resolveError,
        isResolving = isResolving,
        resolveResult = resolveResult,
        liveRoomId = liveRoomId,
        liveRoomInternalId = liveRoomInternalId,
        liveRoomTitle = liveRoomTitle,
        anchorName = anchorName,
        liveStatus = liveStatus,
        platformName = platformName,
        roomName = roomName
    )
}
