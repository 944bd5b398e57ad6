package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import kotlinx.coroutines.CoroutineScope

// Hands a module item and its new text, with the captured panel state, to onFlaggedModuleItemText.
class FlaggedModuleItemTextAction(
    val moduleConfig: DirectorTtsModuleConfig,
    val onConfigChange: Function1<*, *>,
    val isFixedAudioModule: Boolean,
    val scope: CoroutineScope,
    val repository: FixedModuleAudioGenerationRepository,
    val configId: String,
    val busyState: MutableState<*>,
    val messageState: MutableState<*>,
) : Function2<DirectorTtsModuleItem, String, Any?> {

    /**
     * item and text are the per-call inputs and go last, after every captured value.
     */
    override fun invoke(item: DirectorTtsModuleItem, text: String): Any? {
        // Order differs from FlaggedModuleItemsPickedAction: moduleConfig, onConfigChange and isFixedAudioModule
        // come before scope, matching onFlaggedModuleItemText.
        return onFlaggedModuleItemText(
            moduleConfig, onConfigChange, isFixedAudioModule, scope, repository, configId, busyState, messageState,
            item, text
        )
    }
}
