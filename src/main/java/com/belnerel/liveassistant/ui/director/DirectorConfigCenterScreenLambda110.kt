/*
 * Stores a selection callback, a speech module config and twelve state holders, and on a
 * no-argument call forwards them in that order to the dialog's confirm function.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig

/** Click handler of the QQ test speak dialog; forwards the captured config and field states. */
class DirectorConfigCenterScreenLambda110(
    val onSelect: (DirectorTtsModuleConfig) -> Unit,
    val config: DirectorTtsModuleConfig,
    val fieldState1: MutableState<Any?>,
    val fieldState2: MutableState<Any?>,
    val fieldState3: MutableState<Any?>,
    val fieldState4: MutableState<Any?>,
    val fieldState5: MutableState<Any?>,
    val fieldState6: MutableState<Any?>,
    val fieldState7: MutableState<Any?>,
    val fieldState8: MutableState<Any?>,
    val fieldState9: MutableState<Any?>,
    val fieldState10: MutableState<Any?>,
    val fieldState11: MutableState<Any?>,
    val fieldState12: MutableState<Any?>,
) : Function0<Unit> {
    /**
     * The MutableState holders are passed as references and are not read here, so the callee sees
     * whatever the dialog fields hold when the click happens rather than values from construction
     * time.
     */
    override fun invoke() {
        confirmDirectorQqTestSpeakDialog(onSelect, config, fieldState1, fieldState2, fieldState3, fieldState4, fieldState5, fieldState6, fieldState7, fieldState8, fieldState9, fieldState10, fieldState11, fieldState12)
    }
}
