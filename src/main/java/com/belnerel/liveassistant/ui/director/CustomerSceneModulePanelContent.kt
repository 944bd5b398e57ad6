/*
 * Draws a panel where the user pastes a batch of customer-scene promo lines, sees how many lines
 * were found, and saves or cancels the batch. All state sits in MutableState objects passed in by
 * the caller. The text field writes promoBatchText, but the count and the save button read the
 * separate lines list, so both reflect whatever list this instance was built with. Saving is
 * handed to a remembered CustomerSceneBatchAddLambda. promoAddSaving gates both buttons and the
 * saving hint.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig

import kotlinx.coroutines.CoroutineScope

internal class CustomerSceneModulePanelContent(
    private val promoBatchText: MutableState<String>,
    private val lines: List<String>,
    private val promoAddSaving: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val settings: BossBackendSettings,
    private val configId: String,
    private val module: DirectorTtsModuleConfig,
    private val isFixedAudioModule: Boolean,
    private val onSaveModule: (DirectorTtsModuleConfig) -> Unit,
    private val fixedAudioRepo: FixedModuleAudioGenerationRepository,
    private val audioFeedback: MutableState<String>,
    private val audioFeedbackError: MutableState<Boolean>,
    private val refreshPromoBackend: () -> Unit,
    private val showPromoAddBatch: MutableState<Boolean>,
) {
    /**
     * As an operator, invoke lets callers render the panel by calling the instance like a function
     * inside composition.
     */
    @Composable
    operator fun invoke() {
        Column(horizontalAlignment = Alignment.Start) {
            // Two-way binding: every keystroke replaces promoBatchText, and the box shows at least
            // six lines.
            OutlinedTextField(
                value = promoBatchText.value,
                onValueChange = { promoBatchText.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { DirectorCustomerPromoBatchPlaceholder() },
                minLines = 6,
            )
            // The count comes from lines.size, not from the raw text; for example, a three-element
            // list displays 3.
            Text(
                text = "检测到 ${lines.size} 条话术（自动去空行/去重）。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 4.dp),
            )
            // The saving hint appears only while promoAddSaving is true, and it disappears on the
            // next recomposition after the flag is cleared.
            if (promoAddSaving.value) {
                Text(
                    text = "正在保存…",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Marks the batch as saving, then stores it in the background.
                val onSaveClick: () -> Unit =
                    remember(
                        scope, promoAddSaving, settings, configId, lines, module,
                        isFixedAudioModule, onSaveModule, fixedAudioRepo, audioFeedback,
                        audioFeedbackError, showPromoAddBatch, promoBatchText, refreshPromoBackend,
                    ) {
                        // Arguments are positional and in a different order from this class's
                        // constructor. Several of them share the type MutableState<Boolean>, so
                        // swapping any two would still compile.
                        CustomerSceneBatchAddLambda(
                            scope, audioFeedback, settings, configId, lines, module, onSaveModule,
                            refreshPromoBackend, isFixedAudioModule, fixedAudioRepo, audioFeedbackError,
                            showPromoAddBatch, promoBatchText, promoAddSaving,
                        )
                    }
                // Save is disabled while a save is running or when the list is empty; for example,
                // a blank field yielding zero lines leaves it disabled.
                Button(
                    onClick = onSaveClick,
                    modifier = Modifier.weight(1f),
                    enabled = !promoAddSaving.value && lines.isNotEmpty(),
                ) {
                    // The label depends on whether the list is empty and on the saving flag, so it
                    // reflects the same two conditions that gate the button.
                    DirectorCustomerPromoAddBatchButtonLabel(linesEmpty = lines.isEmpty(), saving = promoAddSaving.value)
                }
                // Cancel hides the batch panel and clears the pasted text. It is remembered on
                // just the two states it writes.
                val onCancelClick = remember(showPromoAddBatch, promoBatchText) {
                    {
                        showPromoAddBatch.value = false
                        promoBatchText.value = ""
                    }
                }
                // Cancel is disabled during a save, so the panel cannot be hidden or its text
                // cleared until promoAddSaving turns false.
                OutlinedButton(
                    onClick = onCancelClick,
                    modifier = Modifier.weight(1f),
                    enabled = !promoAddSaving.value,
                ) {
                    DirectorCustomerPromoAddCancelButtonLabel()
                }
            }
        }
    }
}
