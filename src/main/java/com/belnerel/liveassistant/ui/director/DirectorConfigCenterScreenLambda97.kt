/*
 * Holds a callback taking DirectorBasicSettings, the current basic settings and six state holders,
 * and on a no-argument call forwards them, in that order, to confirmDirectorSystemTestHookConfig.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings

/** Confirm handler of the system test hook config; forwards the captured settings and field states. */
class DirectorConfigCenterScreenLambda97(
    val onValueChange: (DirectorBasicSettings) -> Unit,
    val basicSettings: DirectorBasicSettings,
    val fieldState1: MutableState<Any?>,
    val fieldState2: MutableState<Any?>,
    val fieldState3: MutableState<Any?>,
    val fieldState4: MutableState<Any?>,
    val fieldState5: MutableState<Any?>,
    val fieldState6: MutableState<Any?>,
) : Function0<Unit> {
    /**
     * The six holders are all MutableState<Any?>, so their order is the only thing tying each one
     * to its field.
     */
    override fun invoke() {
        confirmDirectorSystemTestHookConfig(onValueChange, basicSettings, fieldState1, fieldState2, fieldState3, fieldState4, fieldState5, fieldState6)
    }
}
