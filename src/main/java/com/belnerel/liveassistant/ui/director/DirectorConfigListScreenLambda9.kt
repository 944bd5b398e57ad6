/*
 * Wraps a config switch as a zero-argument function object; each call starts
 * switchToDirectorConfig in the given coroutine scope with the captured arguments.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import androidx.compose.runtime.State
import com.belnerel.liveassistant.data.local.DirectorConfigStore
import com.belnerel.liveassistant.data.local.DirectorTtsModuleStore
import com.belnerel.liveassistant.data.local.GeneratedConfigHistoryItem
import com.belnerel.liveassistant.data.local.TtsAudioTaskStore
import com.belnerel.liveassistant.domain.model.ApiModeSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All values are fixed at construction, but state is only read when the launched switch reaches
 * its value, so later settings changes still apply.
 */
class DirectorConfigListScreenLambda9(
    val scope: CoroutineScope,
    val item: GeneratedConfigHistoryItem,
    val configStore: DirectorConfigStore,
    val ttsModuleStore: DirectorTtsModuleStore,
    val ttsAudioTaskStore: TtsAudioTaskStore,
    val context: Context,
    val callback: () -> Unit,
    val state: State<ApiModeSettings>,
) : () -> Any? {
    override fun invoke(): Any? {
        // invoke returns at once without waiting for the switch to finish.
        scope.launch {
            switchToDirectorConfig(item, configStore, ttsModuleStore, ttsAudioTaskStore, context, callback, state)
        }
        return Unit
    }
}
