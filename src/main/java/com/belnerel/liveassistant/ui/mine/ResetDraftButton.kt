/*
 * Renders the confirm button of the reset dialog: a click hides the dialog and hands every piece
 * of setup state to resetDraft, together with a coroutine scope, a mutex and the draft repository.
 * The class holds no state of its own. Each field is a reference shared with the screen that
 * builds it, so writes made by resetDraft show up in that screen's composition.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Each MutableState is held by reference, not copied, so resetDraft can assign new values that
 * recompose every reader. draftSaveMutex only orders work against code that gets the same Mutex
 * instance, such as SaveAndExitButton when both are built from one screen.
 */
class ResetDraftButton(private val scope: kotlinx.coroutines.CoroutineScope, private val draftSaveMutex: kotlinx.coroutines.sync.Mutex, private val draftRepo: com.belnerel.liveassistant.data.local.SetupDraftRepository, private val showResetDialog: androidx.compose.runtime.MutableState<Boolean>, private val draftId: androidx.compose.runtime.MutableState<String>, private val platformChoice: androidx.compose.runtime.MutableState<String>, private val liveTypeCategory: androidx.compose.runtime.MutableState<String>, private val tiktokInput: androidx.compose.runtime.MutableState<String>, private val otherPlatformName: androidx.compose.runtime.MutableState<String>, private val boundDeviceId: androidx.compose.runtime.MutableState<String>, private val boundBackendDeviceId: androidx.compose.runtime.MutableState<Int?>, private val shareLink: androidx.compose.runtime.MutableState<String>, private val resolvedRoomText: androidx.compose.runtime.MutableState<String>, private val resolvedWebRid: androidx.compose.runtime.MutableState<String>, private val resolvedInternalRoomId: androidx.compose.runtime.MutableState<String>, private val resolutionStatus: androidx.compose.runtime.MutableState<String>, private val resolvedAt: androidx.compose.runtime.MutableState<Long>, private val anchorName: androidx.compose.runtime.MutableState<String>, private val roomName: androidx.compose.runtime.MutableState<String>, private val audienceName: androidx.compose.runtime.MutableState<String>, private val voiceId: androidx.compose.runtime.MutableState<String>, private val voiceName: androidx.compose.runtime.MutableState<String>, private val voiceProfileId: androidx.compose.runtime.MutableState<String>, private val products: androidx.compose.runtime.MutableState<List<com.belnerel.liveassistant.data.local.SetupProduct>>, private val grouponTickets: androidx.compose.runtime.MutableState<List<com.belnerel.liveassistant.data.local.SetupGrouponTicket>>, private val leadProfile: androidx.compose.runtime.MutableState<com.belnerel.liveassistant.data.local.SetupLeadProfile>, private val noEntryProfile: androidx.compose.runtime.MutableState<com.belnerel.liveassistant.data.local.SetupNoEntryProfile>, private val originalScript: androidx.compose.runtime.MutableState<String>, private val generatedConfigId: androidx.compose.runtime.MutableState<String>, private val generatedSummary: androidx.compose.runtime.MutableState<String>, private val progress: androidx.compose.runtime.MutableState<Float>, private val progressLabel: androidx.compose.runtime.MutableState<String>, private val errorText: androidx.compose.runtime.MutableState<String>, private val step: androidx.compose.runtime.MutableState<Int>, private val aiPlatform: androidx.compose.runtime.MutableState<String>) {
@Composable
operator fun invoke() {
    // The dialog flag is cleared first, so the dialog is already closed if resetDraft throws.
    // Arguments are passed by position and follow resetDraft's parameter order, which differs from
    // this constructor's order: scope, aiPlatform, draftSaveMutex and draftRepo come last.
    // Reordering them would fail on types or, among the many String states, silently swap fields.
    TextButton(onClick = {
        showResetDialog.value = false
        resetDraft(draftId, platformChoice, liveTypeCategory, tiktokInput, otherPlatformName, boundDeviceId, boundBackendDeviceId, shareLink, resolvedRoomText, resolvedWebRid, resolvedInternalRoomId, resolutionStatus, resolvedAt, anchorName, roomName, audienceName, voiceId, voiceName, voiceProfileId, products, grouponTickets, leadProfile, noEntryProfile, originalScript, generatedConfigId, generatedSummary, progress, progressLabel, errorText, step, scope, aiPlatform, draftSaveMutex, draftRepo)
    }) { Text("确定重置") }
}
}
