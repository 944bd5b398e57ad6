/*
 * Starts local audio generation for one item of a module list on a caller-supplied coroutine
 * scope, so a UI callback can trigger the suspend work without blocking.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun launchModuleAudioRegeneration(
    scope: CoroutineScope,
    index: Int,
    list: List<DirectorTtsModuleItem>,
    config: DirectorTtsModuleConfig,
    onSaveModule: (DirectorTtsModuleConfig) -> Unit,
    regeneratingTextItemId: MutableState<String?>,
    audioFeedback: MutableState<String>,
    audioFeedbackError: MutableState<Boolean>,
    repository: FixedModuleAudioGenerationRepository,
    configId: String,
) {
    scope.launch {
        // The index is checked inside the coroutine, and an index outside the list ends the job
        // quietly with no feedback change; the same list is then passed as the replacement source.
        val item = list.getOrNull(index) ?: return@launch
        generateLocalModuleAudio(
            repository, configId, config, item, list,
            audioFeedback, audioFeedbackError, onSaveModule,
        )
    }
}
