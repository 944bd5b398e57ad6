/*
 * Renders one row of a lazy voice list with the voice's name, gender and language, and wires its
 * select and preview actions. The row is marked selected when the saved settings hold this voice's
 * id. Preview state is shared across all rows through one string: it holds the id of the voice
 * being previewed, or blank when none is playing.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.belnerel.liveassistant.data.local.DirectorBasicSettingsStore
import com.belnerel.liveassistant.domain.model.AlibabaVoice
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.ui.common.TemporaryAudioPreviewPlayer
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.VoicePickerItem(
    index: Int,
    items: List<AlibabaVoice>,
    basic: DirectorBasicSettings?,
    directorId: String,
    coroutineScope: CoroutineScope,
    settingsStore: DirectorBasicSettingsStore,
    previewPlayer: TemporaryAudioPreviewPlayer,
    previewing: MutableState<String>,
    feedback: MutableState<String>,
) {
    val voice = items[index]
    // The select lambda is rebuilt only when the director, scope, store, settings or voice
    // changes.
    val onSelect = remember(directorId, coroutineScope, settingsStore, basic, voice) {
        { selectVoice(voice, directorId, coroutineScope, feedback, settingsStore, basic) }
    }
    val onPreview = remember(voice, previewPlayer) {
        { previewVoice(voice, previewPlayer, previewing, feedback) }
    }
    VoiceRow(
        voice.name + " · " + voice.gender + " · " + voice.language,
        basic?.voiceId == voice.id,
        previewing.value == voice.id,
        // Only one voice can be previewed at a time.
        previewing.value.isBlank() || previewing.value == voice.id,
        onSelect,
        onPreview,
    )
}
