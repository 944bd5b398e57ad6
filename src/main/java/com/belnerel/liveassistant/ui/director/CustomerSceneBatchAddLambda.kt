/*
 * A function object that captures every input of a promo batch add and, when invoked with no
 * arguments, hands them all to addPromoBatchOnClick. This lets it stand wherever a () -> Unit
 * click handler is expected.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import kotlinx.coroutines.CoroutineScope

class CustomerSceneBatchAddLambda(
    private val scope: CoroutineScope,
    private val audioFeedback: MutableState<String>,
    private val backendSettings: BossBackendSettings,
    private val configId: String,
    private val lines: List<String>,
    private val module: DirectorTtsModuleConfig,
    private val onSaveModule: (DirectorTtsModuleConfig) -> Unit,
    private val refreshPromoBackend: () -> Unit,
    private val isFixedAudioModule: Boolean,
    private val fixedAudioRepo: FixedModuleAudioGenerationRepository,
    private val audioFeedbackError: MutableState<Boolean>,
    private val showPromoAddBatch: MutableState<Boolean>,
    private val promoBatchText: MutableState<String>,
    private val promoAddSaving: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Every call forwards the same captured values, so repeated invocations reuse the lines
        // list and module object held since construction.
        addPromoBatchOnClick(
            scope,
            audioFeedback,
            backendSettings,
            configId,
            lines,
            module,
            onSaveModule,
            refreshPromoBackend,
            isFixedAudioModule,
            fixedAudioRepo,
            audioFeedbackError,
            showPromoAddBatch,
            promoBatchText,
            promoAddSaving,
        )
    }
}
