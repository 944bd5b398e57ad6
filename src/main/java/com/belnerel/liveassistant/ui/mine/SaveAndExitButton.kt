/*
 * Renders the save-and-exit button of the exit dialog: one click passes the draft's fields to
 * saveDraft, closes the dialog and calls onBack, in that order. It carries a scope, a mutex and
 * the draft repository only to forward them. The only state it sets itself is the dialog flag.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Takes a narrower set of states than ResetDraftButton. It has no resolvedRoomText, generated
 * config id or summary, progress, progress label or error text, so none of those reaches
 * saveDraft.
 */
class SaveAndExitButton(private val scope: kotlinx.coroutines.CoroutineScope, private val draftSaveMutex: kotlinx.coroutines.sync.Mutex, private val draftRepo: com.belnerel.liveassistant.data.local.SetupDraftRepository, private val onBack: () -> Unit, private val draftId: androidx.compose.runtime.MutableState<String>, private val tiktokInput: androidx.compose.runtime.MutableState<String>, private val liveTypeCategory: androidx.compose.runtime.MutableState<String>, private val grouponTickets: androidx.compose.runtime.MutableState<List<com.belnerel.liveassistant.data.local.SetupGrouponTicket>>, private val leadProfile: androidx.compose.runtime.MutableState<com.belnerel.liveassistant.data.local.SetupLeadProfile>, private val noEntryProfile: androidx.compose.runtime.MutableState<com.belnerel.liveassistant.data.local.SetupNoEntryProfile>, private val products: androidx.compose.runtime.MutableState<List<com.belnerel.liveassistant.data.local.SetupProduct>>, private val aiPlatform: androidx.compose.runtime.MutableState<String>, private val originalScript: androidx.compose.runtime.MutableState<String>, private val roomName: androidx.compose.runtime.MutableState<String>, private val audienceName: androidx.compose.runtime.MutableState<String>, private val boundDeviceId: androidx.compose.runtime.MutableState<String>, private val boundBackendDeviceId: androidx.compose.runtime.MutableState<Int?>, private val platformChoice: androidx.compose.runtime.MutableState<String>, private val shareLink: androidx.compose.runtime.MutableState<String>, private val otherPlatformName: androidx.compose.runtime.MutableState<String>, private val resolvedWebRid: androidx.compose.runtime.MutableState<String>, private val resolvedInternalRoomId: androidx.compose.runtime.MutableState<String>, private val resolutionStatus: androidx.compose.runtime.MutableState<String>, private val resolvedAt: androidx.compose.runtime.MutableState<Long>, private val anchorName: androidx.compose.runtime.MutableState<String>, private val voiceId: androidx.compose.runtime.MutableState<String>, private val voiceName: androidx.compose.runtime.MutableState<String>, private val voiceProfileId: androidx.compose.runtime.MutableState<String>, private val step: androidx.compose.runtime.MutableState<Int>, private val showExitDialog: androidx.compose.runtime.MutableState<Boolean>) {
@Composable
operator fun invoke() {
    // saveDraft is called synchronously, and nothing here waits for any work it may start in
    // scope, so onBack runs as soon as the call returns. Arguments are positional and must keep
    // saveDraft's parameter order. Many are MutableState<String>, so a swap would still compile
    // and store values under the wrong fields.
    TextButton(onClick = {
        saveDraft(scope, draftId, tiktokInput, liveTypeCategory, grouponTickets, leadProfile, noEntryProfile, products, aiPlatform, originalScript, roomName, audienceName, boundDeviceId, boundBackendDeviceId, platformChoice, shareLink, otherPlatformName, resolvedWebRid, resolvedInternalRoomId, resolutionStatus, resolvedAt, anchorName, voiceId, voiceName, voiceProfileId, step, draftSaveMutex, draftRepo)
        showExitDialog.value = false
        onBack()
    }) { Text("保存并退出") }
}
}
