/*
 * Packages one promo batch save as a () -> Unit, so it can be passed directly as a click handler.
 * Invoking it sets the shared saving flag, then launches saveBatchFromPromo in the given scope
 * with every captured value.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState

import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class CustomerScenePromoAction(
    private val scope: CoroutineScope,
    private val index: Int,
    private val lines: List<String>,
    private val config: DirectorTtsModuleConfig,
    private val onSave: (DirectorTtsModuleConfig) -> Unit,
    private val state: MutableState<Boolean>,
    private val audioFeedback: MutableState<String?>,
    private val audioFeedbackError: MutableState<Boolean>,
    private val repository: FixedModuleAudioGenerationRepository,
    private val text: String,
) : () -> Unit {
    override fun invoke() {
        // The flag is set synchronously before the coroutine starts, so the next recomposition
        // already sees the save as running.
        state.value = true
        scope.launch {
            // The same scope is forwarded, so any work the callee launches shares this scope's
            // lifetime.
            saveBatchFromPromo(
                scope = scope,
                index = index,
                lines = lines,
                config = config,
                onSave = onSave,
                state = state,
                audioFeedback = audioFeedback,
                audioFeedbackError = audioFeedbackError,
                repository = repository,
                text = text,
            )
        }
    }
}
