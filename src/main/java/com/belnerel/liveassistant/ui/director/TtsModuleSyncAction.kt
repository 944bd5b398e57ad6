/*
 * Binds everything onTtsModuleSync needs so a no-argument callback can start a sync of one module
 * config. The five state holders are forwarded as references, so any values written to them are
 * visible to whoever created them.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import kotlinx.coroutines.CoroutineScope

// Runs onTtsModuleSync with the captured backend settings and panel state.
class TtsModuleSyncAction(
    val scope: CoroutineScope,
    val backendSettings: BossBackendSettings,
    val configId: String,
    val moduleConfig: DirectorTtsModuleConfig,
    val loadingState: MutableState<*>,
    val statusState: MutableState<*>,
    val resultState: MutableState<*>,
    val errorState: MutableState<*>,
    val dialogState: MutableState<*>,
) : Function0<Any?> {

    override fun invoke(): Any? {
        // With no parameters, repeated calls always pass the same arguments.
        return onTtsModuleSync(
            scope, backendSettings, configId, moduleConfig, loadingState, statusState, resultState,
            errorState, dialogState
        )
    }
}
