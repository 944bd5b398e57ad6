/*
 * A callable bound to one voice that, when invoked, passes the voice's id and name to select,
 * along with the director id, scope, feedback state, settings store and basic settings.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.DirectorBasicSettingsStore
import com.belnerel.liveassistant.domain.model.AlibabaVoice
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import kotlinx.coroutines.CoroutineScope

internal class LocalAlibabaVoicePickerSelectAction(
    private val voice: AlibabaVoice,
    private val directorId: String,
    private val scope: CoroutineScope,
    private val feedback: MutableState<String>,
    private val settingsStore: DirectorBasicSettingsStore,
    private val basic: DirectorBasicSettings,
) : () -> Unit {
    override fun invoke() {
        // Only the voice's id and name are used here.
        select(directorId, scope, feedback, settingsStore, basic, voice.id, voice.name)
    }
}
