/*
 * Collects what the extra settings dialog needs in order to confirm: the current config, basic
 * settings, a string list, the confirm callback and twenty-eight field state holders. A
 * no-argument call forwards all of them, in declaration order, to
 * confirmDirectorExtraSettingsDialog. The callee receives the holders themselves, so it can read
 * the fields' latest contents.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.DirectorConfig

/** Confirm handler of the extra settings dialog; forwards the captured config and field states. */
class DirectorConfigCenterScreenLambda24(
    val config: DirectorConfig,
    val basicSettings: DirectorBasicSettings,
    val items: List<String>,
    val onConfirm: (DirectorConfig, DirectorBasicSettings) -> Unit,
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
    val fieldState13: MutableState<Any?>,
    val fieldState14: MutableState<Any?>,
    val fieldState15: MutableState<Any?>,
    val fieldState16: MutableState<Any?>,
    val fieldState17: MutableState<Any?>,
    val fieldState18: MutableState<Any?>,
    val fieldState19: MutableState<Any?>,
    val fieldState20: MutableState<Any?>,
    val fieldState21: MutableState<Any?>,
    val fieldState22: MutableState<Any?>,
    val fieldState23: MutableState<Any?>,
    val fieldState24: MutableState<Any?>,
    val fieldState25: MutableState<Any?>,
    val fieldState26: MutableState<Any?>,
    val fieldState27: MutableState<Any?>,
    val fieldState28: MutableState<Any?>,
) : Function0<Unit> {
    /**
     * All twenty-eight holders share the type MutableState<Any?>, so only their position tells
     * them apart. Swapping two of them in the constructor or in this call still compiles but hands
     * one field's value to another, so both lists must stay in the same order as the callee's
     * parameters.
     */
    override fun invoke() {
        confirmDirectorExtraSettingsDialog(config, basicSettings, items, onConfirm, fieldState1, fieldState2, fieldState3, fieldState4, fieldState5, fieldState6, fieldState7, fieldState8, fieldState9, fieldState10, fieldState11, fieldState12, fieldState13, fieldState14, fieldState15, fieldState16, fieldState17, fieldState18, fieldState19, fieldState20, fieldState21, fieldState22, fieldState23, fieldState24, fieldState25, fieldState26, fieldState27, fieldState28)
    }
}
