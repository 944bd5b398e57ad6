/*
 * Binds the scope, backend settings, config id, module config and three state holders so a
 * callback that receives a single DirectorTtsModuleItem can run onTtsModuleItem for it. No
 * FixedModuleAudioGenerationRepository is captured here, only the backend settings.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import kotlinx.coroutines.CoroutineScope

// Hands a module item, with the captured backend settings and panel state, to onTtsModuleItem.
class TtsModuleItemAction(
    val scope: CoroutineScope,
    val backendSettings: BossBackendSettings,
    val configId: String,
    val moduleConfig: DirectorTtsModuleConfig,
    val busyState: MutableState<*>,
    val messageState: MutableState<*>,
    val resultState: MutableState<*>,
    val onConfigChange: Function1<*, *>,
) : Function1<DirectorTtsModuleItem, Any?> {

    override fun invoke(item: DirectorTtsModuleItem): Any? {
        // Per call only the item changes.
        return onTtsModuleItem(
            scope, backendSettings, configId, moduleConfig, busyState, messageState, resultState,
            onConfigChange, item
        )
    }
}
