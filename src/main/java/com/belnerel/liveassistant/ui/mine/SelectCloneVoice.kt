/*
 * Click handler that makes a cloned voice the director's active voice by passing its id and
 * display name to select, along with the settings store, scope and feedback state.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.ClonedVoice
import com.belnerel.liveassistant.data.local.DirectorBasicSettingsStore
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import kotlinx.coroutines.CoroutineScope

/**
 * active is nullable, so select receives whatever settings the screen has loaded, possibly none.
 */
internal class SelectCloneVoice(val voice: ClonedVoice, val directorId: String, val scope: CoroutineScope, val cloneFeedback: MutableState<String>, val settingsStore: DirectorBasicSettingsStore, val active: DirectorBasicSettings?) : () -> Unit {
    override fun invoke() = select(directorId, scope, cloneFeedback, settingsStore, active, voice.voiceId, voice.displayName)
}
