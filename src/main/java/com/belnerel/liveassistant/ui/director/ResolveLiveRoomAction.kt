/*
 * Forwards all its arguments unchanged to resolveLiveRoom, so callers get one suspend entry point
 * that takes the backend settings, the client, the config and the page's state holders. The
 * MutableState objects are passed by reference, so any value resolveLiveRoom writes into them
 * shows up directly in the caller's Compose state.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.dto.BossBackendLiveRoomResolveResponse
import com.belnerel.liveassistant.domain.model.DirectorConfig

suspend fun resolveLiveRoomAction(
    settings: BossBackendSettings,
    client: BossBackendClient,
    config: DirectorConfig,
    shareText: MutableState<String>,
    resolveError: MutableState<String>,
    isResolving: MutableState<Boolean>,
    resolveResult: MutableState<BossBackendLiveRoomResolveResponse?>,
    liveRoomId: MutableState<String>,
    internalRoomId: MutableState<String>,
    webRoomId: MutableState<String>,
    roomIdSource: MutableState<String>,
    liveRoomTitle: MutableState<String>,
    anchorName: MutableState<String>,
    liveStatus: MutableState<String>
) {
    // Passing by name means a change in resolveLiveRoom's parameter order cannot silently swap the
    // nine MutableState<String> holders, which a positional call of the same type would accept.
    resolveLiveRoom(
        settings = settings,
        client = client,
        config = config,
        shareText = shareText,
        resolveError = resolveError,
        isResolving = isResolving,
        resolveResult = resolveResult,
        liveRoomId = liveRoomId,
        internalRoomId = internalRoomId,
        webRoomId = webRoomId,
        roomIdSource = roomIdSource,
        liveRoomTitle = liveRoomTitle,
        anchorName = anchorName,
        liveStatus = liveStatus
    )
}
