package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import kotlinx.coroutines.CoroutineScope

// Hands a module item and its new text, with the captured panel state, to onModuleItemText.
class ModuleItemTextAction(
    val moduleConfig: DirectorTtsModuleConfig,
    val onConfigChange: Function1<*, *>,
    val scope: CoroutineScope,
    val repository: FixedModuleAudioGenerationRepository,
    val configId: String,
    val busyState: MutableState<*>,
    val messageState: MutableState<*>,
) : Function2<DirectorTtsModuleItem, String, Any?> {

    /**
     * Same shape as FlaggedModuleItemTextAction without isFixedAudioModule; item and text come after the
     * captured values.
     */
    override fun invoke(item: DirectorTtsModuleItem, text: String): Any? {
        // busyState and messageState share a type, so swapping them compiles but misroutes
        // updates.
        return onModuleItemText(
            moduleConfig, onConfigChange, scope, repository, configId, busyState, messageState, item, text
        )
    }
}
