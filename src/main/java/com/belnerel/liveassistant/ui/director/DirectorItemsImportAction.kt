/*
 * Holds the same captured values as DirectorItemImportAction, but its callback takes a List, so a
 * whole batch of imported entries reaches onDirectorItemsImport in one call.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.domain.model.DirectorConfig
import kotlinx.coroutines.CoroutineScope

// Hands an imported list, with the captured director state, to onDirectorItemsImport.
class DirectorItemsImportAction(
    val scope: CoroutineScope,
    val items: List<*>,
    val onItemsChange: Function1<*, *>,
    val directorConfig: DirectorConfig,
    val backendSettings: BossBackendSettings,
    val busyState: MutableState<*>,
    val messageState: MutableState<*>,
    val resultState: MutableState<*>,
    val onDone: Function0<*>,
) : Function1<List<*>, Any?> {

    override fun invoke(imported: List<*>): Any? {
        // The imported list goes last and unchanged, and an empty list is forwarded like any
        // other.
        return onDirectorItemsImport(
            scope, items, onItemsChange, directorConfig, backendSettings, busyState, messageState,
            resultState, onDone, imported
        )
    }
}
