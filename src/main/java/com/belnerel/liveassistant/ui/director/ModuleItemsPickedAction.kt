package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import kotlinx.coroutines.CoroutineScope

// Hands a picked list of module items, with the captured panel state, to onModuleItemsPicked.
class ModuleItemsPickedAction(
    val scope: CoroutineScope,
    val moduleConfig: DirectorTtsModuleConfig,
    val onConfigChange: Function1<*, *>,
    val busyState: MutableState<*>,
    val messageState: MutableState<*>,
    val repository: FixedModuleAudioGenerationRepository,
    val configId: String,
) : Function1<List<*>, Any?> {

    /**
     * Unlike FlaggedModuleItemsPickedAction, no isFixedAudioModule or resultState is passed here.
     */
    override fun invoke(items: List<*>): Any? {
        // busyState precedes messageState; both are MutableState<*>, so a swap still compiles.
        return onModuleItemsPicked(
            scope, moduleConfig, onConfigChange, busyState, messageState, repository, configId, items
        )
    }
}
