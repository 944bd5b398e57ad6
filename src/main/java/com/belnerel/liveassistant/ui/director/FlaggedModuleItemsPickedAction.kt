/*
 * Bundles a module config, its change callback, the audio generation repository and three state
 * holders with a picked list, so a one-argument list callback can drive
 * onFlaggedModuleItemsPicked. isFixedAudioModule is fixed at construction, so one instance always
 * reports the same module kind.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import kotlinx.coroutines.CoroutineScope

// Hands a picked list of module items, with the captured panel state, to onFlaggedModuleItemsPicked.
class FlaggedModuleItemsPickedAction(
    val scope: CoroutineScope,
    val moduleConfig: DirectorTtsModuleConfig,
    val onConfigChange: Function1<*, *>,
    val isFixedAudioModule: Boolean,
    val busyState: MutableState<*>,
    val messageState: MutableState<*>,
    val repository: FixedModuleAudioGenerationRepository,
    val configId: String,
    val resultState: MutableState<*>,
) : Function1<List<*>, Any?> {

    override fun invoke(items: List<*>): Any? {
        // Per call only the picked items change, and they go last, after resultState.
        return onFlaggedModuleItemsPicked(
            scope, moduleConfig, onConfigChange, isFixedAudioModule, busyState, messageState, repository, configId,
            resultState, items
        )
    }
}
