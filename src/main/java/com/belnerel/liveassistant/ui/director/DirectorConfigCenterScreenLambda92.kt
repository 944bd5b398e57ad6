/*
 * Holds the same captured set as the primary upload click handler: a scope, a backend client and
 * its settings, text, seven state holders and a Context. A no-argument call forwards them to
 * onDirectorSpeechUploadActionSecondaryClick.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendClient
import kotlinx.coroutines.CoroutineScope

/** Second click handler of the speech upload action; forwards the captured backend objects and states. */
class DirectorConfigCenterScreenLambda92(
    val scope: CoroutineScope,
    val client: BossBackendClient,
    val settings: BossBackendSettings,
    val text: String,
    val fieldState1: MutableState<Any?>,
    val fieldState2: MutableState<Any?>,
    val fieldState3: MutableState<Any?>,
    val fieldState4: MutableState<Any?>,
    val context: Context,
    val fieldState5: MutableState<Any?>,
    val fieldState6: MutableState<Any?>,
    val fieldState7: MutableState<Any?>,
) : Function0<Unit> {
    /**
     * Here the Context sits between the fourth and fifth holders, mirroring the property order.
     * The holders around it share one type and can be swapped without a compile error, so their
     * positions must be kept aligned with the callee.
     */
    override fun invoke() {
        onDirectorSpeechUploadActionSecondaryClick(scope, client, settings, text, fieldState1, fieldState2, fieldState3, fieldState4, context, fieldState5, fieldState6, fieldState7)
    }
}
