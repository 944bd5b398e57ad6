/*
 * Lets a one-argument String callback start a director item import. The captured scope, item list,
 * config, backend settings and state holders are bundled with the incoming value and passed to
 * onDirectorItemImport.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.domain.model.DirectorConfig
import kotlinx.coroutines.CoroutineScope

// Hands an imported text value, with the captured director state, to onDirectorItemImport.
class DirectorItemImportAction(
    val scope: CoroutineScope,
    val items: List<*>,
    val onItemsChange: Function1<*, *>,
    val directorConfig: DirectorConfig,
    val backendSettings: BossBackendSettings,
    val busyState: MutableState<*>,
    val messageState: MutableState<*>,
    val resultState: MutableState<*>,
    val onDone: Function0<*>,
) : Function1<String, Any?> {

    override fun invoke(value: String): Any? {
        // The state holders are the caller's own objects, not copies, so any writes to them show
        // up there.
        return onDirectorItemImport(
            scope, items, onItemsChange, directorConfig, backendSettings, busyState, messageState,
            resultState, onDone, value
        )
    }
}
