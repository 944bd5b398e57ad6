/*
 * Deletes one cloned voice remotely and, only if that succeeds, removes its preview file and store
 * entry and pushes the store's list into Compose state. A failure changes only the feedback text,
 * and cloneBusy stays true for the whole attempt.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.ClonedVoice
import com.belnerel.liveassistant.data.local.ClonedVoiceStore
import com.belnerel.liveassistant.data.remote.PlatformVoiceCloneClient
import java.io.File

/** Deletes a cloned voice on the platform and locally, then refreshes the setup state. */
internal class CloneVoiceDeleteLambda(
    private val cloneClient: PlatformVoiceCloneClient,
    private val target: ClonedVoice,
    private val cloneStore: ClonedVoiceStore,
    private val cloneBusy: MutableState<Boolean>,
    private val selectedVoiceId: String,
    private val onVoiceSelected: Function2<String, String, Unit>,
    private val clonedVoices: MutableState<List<ClonedVoice>>,
    private val cloneFeedback: MutableState<String>,
    private val clonePendingDelete: MutableState<ClonedVoice?>,
) {
    suspend operator fun invoke() {
        cloneBusy.value = true
        // The stored account id goes with the voice id on the remote delete.
        val accountId = cloneStore.accountId()
        cloneClient
            .delete(target.voiceId, accountId)
            .onSuccess {
                val file = target.previewFilePath
                // A blank path is skipped, and the result of delete is ignored, so a missing file
                // does not stop the cleanup.
                if (file.isNotBlank()) {
                    File(file).delete()
                }
                cloneStore.remove(target.voiceId)
                clonedVoices.value = cloneStore.list()
                // selectedVoiceId was fixed at construction, and a match resets the selection to
                // two empty strings.
                if (selectedVoiceId == target.voiceId) {
                    onVoiceSelected("", "")
                }
                cloneFeedback.value = "\u514b\u9686\u97f3\u8272\u5df2\u5220\u9664\u3002"
                // This is cleared only on success, so after a failure the target stays pending for
                // another try.
                clonePendingDelete.value = null
            }.onFailure { error ->
                cloneFeedback.value = error.message ?: "\u5220\u9664\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002"
            }
        cloneBusy.value = false
    }
}
