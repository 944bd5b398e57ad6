/*
 * Resolves a live room from the chosen platform and share link through the backend, writes the
 * outcome into Compose state holders and then persists the whole setup draft. Control runs from
 * marking busy and clearing the error, to calling resolveLiveRoom, to filling the resolved fields
 * on success or setting a failure message and status on failure. In both cases every draft field
 * is then passed to saveDraft. saveDraft reads the same state holders, so the resolution fields
 * must be assigned before it is called.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.SetupDraftRepository
import com.belnerel.liveassistant.data.local.SetupGrouponTicket
import com.belnerel.liveassistant.data.local.SetupLeadProfile
import com.belnerel.liveassistant.data.local.SetupNoEntryProfile
import com.belnerel.liveassistant.data.local.SetupProduct
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.dto.BossBackendLiveRoomResolveRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

internal suspend fun resolveRoomAndSaveDraft(backend: BossBackendClient, busy: MutableState<Boolean>, errorText: MutableState<String>, settings: State<BossBackendSettings>, platformChoice: MutableState<String>, shareLink: MutableState<String>, resolvedRoomText: MutableState<String>, resolvedWebRid: MutableState<String>, resolvedInternalRoomId: MutableState<String>, resolutionStatus: MutableState<String>, resolvedAt: MutableState<Long>, anchorName: MutableState<String>, roomName: MutableState<String>, scope: CoroutineScope, draftId: MutableState<String>, tiktokInput: MutableState<String>, liveTypeCategory: MutableState<String>, grouponTickets: MutableState<List<SetupGrouponTicket>>, leadProfile: MutableState<SetupLeadProfile>, noEntryProfile: MutableState<SetupNoEntryProfile>, products: MutableState<List<SetupProduct>>, aiPlatform: MutableState<String>, originalScript: MutableState<String>, audienceName: MutableState<String>, boundDeviceId: MutableState<String>, boundBackendDeviceId: MutableState<Int?>, otherPlatformName: MutableState<String>, voiceId: MutableState<String>, voiceName: MutableState<String>, voiceProfileId: MutableState<String>, step: MutableState<Int>, draftSaveMutex: Mutex, draftRepo: SetupDraftRepository) {
    busy.value = true; errorText.value = ""
    // The base URL and token are read from settings at call time, and the request's third field is
    // always sent as an empty string.
    val result = backend.resolveLiveRoom(settings.value.baseUrl, settings.value.token, BossBackendLiveRoomResolveRequest(platformChoice.value, shareLink.value, ""))
    // The web room id falls back to the live room id when blank, so webRoomId "" with liveRoomId
    // "123" stores "123". The room name is replaced only by a non-blank title, while the anchor
    // name is always overwritten, even with a blank value.
    if (result.isSuccess) { val data = result.getOrThrow(); resolvedRoomText.value = "已识别直播间：${data.roomTitle.ifBlank { "未返回" }}｜主播：${data.anchorName.ifBlank { "未知" }}｜直播间ID：${data.liveRoomId.ifBlank { "-" }}｜状态：${data.liveStatus.ifBlank { "未知" }}"; resolvedWebRid.value = data.webRoomId.ifBlank { data.liveRoomId }; resolvedInternalRoomId.value = data.internalRoomId; resolutionStatus.value = "RESOLVED"; resolvedAt.value = System.currentTimeMillis(); anchorName.value = data.anchorName; if (data.roomTitle.isNotBlank()) roomName.value = data.roomTitle; saveDraft(scope, draftId, tiktokInput, liveTypeCategory, grouponTickets, leadProfile, noEntryProfile, products, aiPlatform, originalScript, roomName, audienceName, boundDeviceId, boundBackendDeviceId, platformChoice, shareLink, otherPlatformName, resolvedWebRid, resolvedInternalRoomId, resolutionStatus, resolvedAt, anchorName, voiceId, voiceName, voiceProfileId, step, draftSaveMutex, draftRepo) }
    // On failure the earlier resolved ids, anchor and timestamp stay as they were and are saved
    // together with the RESOLVE_FAILED status.
    result.onFailure { resolvedRoomText.value = "暂时没有识别到该抖音直播间，请确认直播间正在直播并重新识别。"; resolutionStatus.value = "RESOLVE_FAILED"; saveDraft(scope, draftId, tiktokInput, liveTypeCategory, grouponTickets, leadProfile, noEntryProfile, products, aiPlatform, originalScript, roomName, audienceName, boundDeviceId, boundBackendDeviceId, platformChoice, shareLink, otherPlatformName, resolvedWebRid, resolvedInternalRoomId, resolutionStatus, resolvedAt, anchorName, voiceId, voiceName, voiceProfileId, step, draftSaveMutex, draftRepo) }
    busy.value = false
}
