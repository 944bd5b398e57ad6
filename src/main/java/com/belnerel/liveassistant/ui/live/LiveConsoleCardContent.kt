/*
 * Draws a control card for one director terminal and turns each tap or slider release into a
 * coroutine that calls a top-level function in the same package. The class keeps no state of its
 * own. Every value it shows or changes lives in MutableState or State holders passed in by the
 * caller, so the caller and this card share them, and writes to them trigger recomposition.
 * Content reads those holders while composing. The companion's launch helpers pass the same
 * holders on to the background work, which reports back by writing feedbackState, bindingCardState
 * or startingDirectorState. Content must only be composed while terminalState holds a terminal.
 */
package com.belnerel.liveassistant.ui.live

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.DirectorConfigRecord
import com.belnerel.liveassistant.data.local.SoftwareDirectorTerminalStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.domain.live.RemoteControlSyncRetrier
import com.belnerel.liveassistant.domain.model.SoftwareDirectorTerminal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * selectedPlan is the only plain value among the constructor arguments, so a different plan
 * reaches this card only through a new instance; everything else changes through the shared
 * holders.
 */
internal class LiveConsoleCardContent(
    private val pendingVolumeState: MutableState<Float>,
    private val scope: CoroutineScope,
    private val terminalStore: SoftwareDirectorTerminalStore,
    private val terminalState: State<SoftwareDirectorTerminal?>,
    private val pendingPlaybackSpeedState: MutableState<Float>,
    private val context: Context,
    private val backendSettingsStore: BossBackendSettingsStore,
    private val backendClient: BossBackendClient,
    private val showEditorState: MutableState<Boolean>,
    private val cardCodeInputState: MutableState<String>,
    private val bindingCardState: MutableState<Boolean>,
    private val feedbackState: MutableState<String>,
    private val selectedPlan: DirectorConfigRecord?,
    private val showPlanPickerState: MutableState<Boolean>,
    private val startingDirectorState: MutableState<Boolean>,
    private val showBatteryGuideState: MutableState<Boolean>,
) {
    /**
     * Every terminalState.value!! below throws if the terminal is null, so callers must check for
     * a terminal before composing this.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(terminalState.value!!.displayName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // Nothing in this card reads showEditorState; setting the flag is the whole
                // action, and whoever owns the holder decides what to show.
                TextButton(
                    onClick = { setShowEditor(showEditorState, true) },
                ) { androidx.compose.material3.Text("编辑电脑名") }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                val cardCodeInput = getCardCodeInput(cardCodeInputState)
                val bindingCard = getBindingCard(bindingCardState)
                // Each edit is trimmed and then capped at 64 characters before it is stored, e.g.
                // "  AB12 " becomes "AB12". Inner spaces stay, and a trailing space is dropped as
                // soon as it is typed. The field is disabled while a bind runs, so the code cannot
                // change mid-request.
                OutlinedTextField(
                    value = cardCodeInput,
                    onValueChange = { setCardCodeInput(cardCodeInputState, it.trim().take(64)) },
                    modifier = Modifier.weight(1f),
                    placeholder = { androidx.compose.material3.Text("请输入激活码") },
                    enabled = !bindingCard,
                    singleLine = true,
                )
                // The button is enabled only for a non-blank code and while no bind runs. The
                // click only starts a coroutine, so it returns at once. The remembered lambda is
                // rebuilt only when one of the listed keys changes.
                Button(
                    onClick = remember(scope, backendSettingsStore, backendClient, terminalState, terminalStore) { { launchRefreshTerminal(scope, backendSettingsStore, backendClient, cardCodeInputState, feedbackState, bindingCardState, terminalState, terminalStore) } },
                    modifier = Modifier.weight(0.42f),
                    enabled = cardCodeInput.isNotBlank() && !bindingCard,
                ) {
                    // The label object built from the binding flag is invoked with the button's
                    // RowScope as its receiver.
                    BindCardButtonLabel(bindingCardState)(this)
                }
            }
            // Only a non-blank code is shown, masked after four characters: "ABCDEFGH" prints as
            // "ABCD****". A code shorter than four characters prints whole, followed by the four
            // stars.
            if (terminalState.value!!.licenseCode.isNotBlank()) {
                // Only the first four characters of the license code are shown.
                Text("${terminalState.value!!.licenseStatus}：${terminalState.value!!.licenseCode.take(4)}****", style = MaterialTheme.typography.bodySmall)
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The fallback text appears both when no plan is selected and when the plan's
                // config name is null.
                Text(
                    "导播配置：${selectedPlan?.config?.configName ?: "未选择"}",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge,
                )
                OutlinedButton(
                    onClick = { setShowPlanPicker(showPlanPickerState, true) },
                ) { androidx.compose.material3.Text("选择") }
            }
            // The percentage is truncated, not rounded: a pending volume of 57.9 shows as "57%".
            Text("声音调节：${getPendingVolume(pendingVolumeState).toInt()}%", style = MaterialTheme.typography.bodySmall)
            // Dragging only updates pendingVolumeState. The output volume is applied once, on
            // release, by launchVolumeSync, which reads the holder at that moment.
            Slider(
                value = getPendingVolume(pendingVolumeState),
                onValueChange = remember(pendingVolumeState) { { value -> setPendingVolume(pendingVolumeState, value) } },
                valueRange = 0f..100f,
                onValueChangeFinished = remember(scope, terminalStore, pendingVolumeState, terminalState) { { launchVolumeSync(scope, terminalStore, pendingVolumeState, terminalState) } },
            )
            // String.format uses the default locale, so 1.2 may print with a comma as the decimal
            // separator in some locales.
            Text(
                "音速调节：${"%.1f".format(getPendingPlaybackSpeed(pendingPlaybackSpeedState))} x",
                style = MaterialTheme.typography.bodySmall,
            )
            // With range 0.8–1.5 and steps = 6, the slider has 8 stops 0.1 apart: 0.8, 0.9 … 1.5.
            // Unlike the volume slider, every move calls applyPlaybackSpeed, so playback follows
            // the drag, and the remote sync waits until release.
            Slider(
                value = getPendingPlaybackSpeed(pendingPlaybackSpeedState),
                onValueChange = remember(pendingPlaybackSpeedState, context) { { value -> applyPlaybackSpeed(context, pendingPlaybackSpeedState, value) } },
                valueRange = 0.8f..1.5f,
                steps = 6,
                onValueChangeFinished = remember(scope, terminalStore, backendClient, pendingPlaybackSpeedState, backendSettingsStore, context) {
                    { launchSpeedSync(scope, terminalStore, backendClient, pendingPlaybackSpeedState, backendSettingsStore, context, feedbackState) }
                },
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // While the terminal is running, this outlined button runs stopLiveAudio through
                // launchOpenTerminalSettings; otherwise the start button is shown in its place.
                if (terminalState.value!!.isRunning) {
                    OutlinedButton(
                        onClick = remember(scope, context, terminalStore) {
                            { launchOpenTerminalSettings(scope, context, terminalStore, feedbackState) }
                        },
                        modifier = Modifier.weight(1f),
                    ) {
                        androidx.compose.material3.Text("注销", maxLines = 1)
                    }
                } else {
                    // Start is enabled only with a selected plan and no start already in progress.
                    // selectedPlan is a remember key, so the click always captures the plan
                    // currently passed in.
                    Button(
                        onClick = remember(scope, selectedPlan, terminalState, backendSettingsStore, backendClient, context, terminalStore) { { launchStartDirector(scope, selectedPlan, backendSettingsStore, backendClient, context, terminalStore, startingDirectorState, feedbackState, terminalState, showBatteryGuideState) } },
                        modifier = Modifier.weight(1f),
                        enabled = selectedPlan != null && !getStartingDirector(startingDirectorState),
                    ) {
                        androidx.compose.material3.Text("启动导播", maxLines = 1)
                    }
                }
                // This button is shown in both states and runs updateOutputLevel. Its label comes
                // from MuteButtonLabel, invoked inside the button's RowScope.
                OutlinedButton(
                    onClick = remember(scope, terminalStore, terminalState) { { launchStopDirector(scope, terminalStore, terminalState) } },
                    modifier = Modifier.weight(0.46f),
                ) {
                    with(MuteButtonLabel(terminalState)) { invoke() }
                }
            }
            // The message appears only when it is not blank. The bind, speed sync, live-audio stop
            // and start routines receive the feedback holder or a setter for it; the volume path
            // and the updateOutputLevel path do not.
            if (getFeedback(feedbackState).isNotBlank()) {
                Text(getFeedback(feedbackState), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    /**
     * The helpers take the state holders as parameters, so the lambdas built in Content call
     * static code and capture only what they pass in.
     */
    companion object {
        private fun getCardCodeInput(state: MutableState<String>): String = state.value
        private fun setCardCodeInput(state: MutableState<String>, value: String) {
            state.value = value
        }
        private fun getBindingCard(state: MutableState<Boolean>): Boolean = state.value
        private fun setShowEditor(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }
        private fun setShowPlanPicker(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }
        private fun getPendingVolume(state: MutableState<Float>): Float = state.value
        private fun setPendingVolume(state: MutableState<Float>, value: Float) {
            state.value = value
        }
        private fun getPendingPlaybackSpeed(state: MutableState<Float>): Float = state.value
        private fun setPendingPlaybackSpeed(state: MutableState<Float>, value: Float) {
            state.value = value
        }
        private fun getStartingDirector(state: MutableState<Boolean>): Boolean = state.value
        private fun getFeedback(state: MutableState<String>): String = state.value
        /**
         * The order matters. Writing pending state first redraws the slider and label. The
         * coordinator then applies the speed straight away. Finally, pending work in
         * RemoteControlSyncRetrier is cancelled, using the application context rather than the
         * given one, while the value is still moving; launchSpeedSync runs the sync on release.
         */
        private fun applyPlaybackSpeed(context: Context, state: MutableState<Float>, value: Float) {
            setPendingPlaybackSpeed(state, value)
            LiveAudioPlaybackCoordinator.setPlaybackSpeedImmediate(value)
            RemoteControlSyncRetrier.cancelPending(context.applicationContext)
        }

        /**
         * Each click builds a fresh BindCardRoutine and runs it in scope. The routine receives the
         * input, feedback and binding-flag holders together with the terminal state and store.
         */
        private fun launchRefreshTerminal(
            scope: CoroutineScope,
            backendSettingsStore: BossBackendSettingsStore,
            backendClient: BossBackendClient,
            cardCodeInputState: MutableState<String>,
            feedbackState: MutableState<String>,
            bindingCardState: MutableState<Boolean>,
            terminalState: State<SoftwareDirectorTerminal?>,
            terminalStore: SoftwareDirectorTerminalStore,
        ) {
            scope.launch {
                BindCardRoutine(
                    backendSettingsStore,
                    backendClient,
                    cardCodeInputState,
                    feedbackState,
                    bindingCardState,
                    terminalState,
                    terminalStore,
                ).run()
            }
        }

        /**
         * Volume sync suspends inside applyOutputVolume and is given no feedback holder, so this
         * path writes no message to the card.
         */
        private fun launchVolumeSync(
            scope: CoroutineScope,
            terminalStore: SoftwareDirectorTerminalStore,
            pendingVolumeState: MutableState<Float>,
            terminalState: State<SoftwareDirectorTerminal?>,
        ) {
            scope.launch {
                com.belnerel.liveassistant.ui.live.applyOutputVolume(
                    terminalStore,
                    pendingVolumeState,
                    terminalState,
                )
            }
        }

        /**
         * Unlike the volume path, speed sync also receives the backend client, the backend
         * settings, the context and feedbackState.
         */
        private fun launchSpeedSync(
            scope: CoroutineScope,
            terminalStore: SoftwareDirectorTerminalStore,
            backendClient: BossBackendClient,
            pendingPlaybackSpeedState: MutableState<Float>,
            backendSettingsStore: BossBackendSettingsStore,
            context: Context,
            feedbackState: MutableState<String>,
        ) {
            scope.launch {
                com.belnerel.liveassistant.ui.live.syncPlaybackSpeed(
                    terminalStore,
                    backendClient,
                    pendingPlaybackSpeedState,
                    backendSettingsStore,
                    context,
                    feedbackState,
                )
            }
        }

        /**
         * Runs stopLiveAudio, the action behind the outlined button shown while the terminal is
         * running, and passes it the feedback holder.
         */
        private fun launchOpenTerminalSettings(
            scope: CoroutineScope,
            context: Context,
            terminalStore: SoftwareDirectorTerminalStore,
            feedbackState: MutableState<String>,
        ) {
            scope.launch {
                com.belnerel.liveassistant.ui.live.stopLiveAudio(
                    context,
                    terminalStore,
                    feedbackState,
                )
            }
        }

        /**
         * The starting flag is passed as a getter and setter pair and the feedback holder as a
         * setter, so startDirectorSession never holds the MutableState objects themselves. The
         * battery check lambda forwards its argument together with showBatteryGuideState.
         */
        private fun launchStartDirector(
            scope: CoroutineScope,
            selectedPlan: DirectorConfigRecord?,
            backendSettingsStore: BossBackendSettingsStore,
            backendClient: BossBackendClient,
            context: Context,
            terminalStore: SoftwareDirectorTerminalStore,
            startingDirectorState: MutableState<Boolean>,
            feedbackState: MutableState<String>,
            terminalState: State<SoftwareDirectorTerminal?>,
            showBatteryGuideState: MutableState<Boolean>,
        ) {
            scope.launch {
                com.belnerel.liveassistant.ui.live.startDirectorSession(
                    context = context,
                    backendSettingsStore = backendSettingsStore,
                    backendClient = backendClient,
                    terminalStore = terminalStore,
                    terminalState = terminalState,
                    isStartingDirector = { startingDirectorState.value },
                    setStartingDirector = { startingDirectorState.value = it },
                    setFeedback = { feedbackState.value = it },
                    selectedPlan = selectedPlan,
                    checkBatteryOptimizationOnce = { checkBatteryOptimizationOnce(it, showBatteryGuideState) },
                )
            }
        }

        /**
         * Runs updateOutputLevel with only the terminal store and state, so this action writes no
         * feedback message to the card.
         */
        private fun launchStopDirector(
            scope: CoroutineScope,
            terminalStore: SoftwareDirectorTerminalStore,
            terminalState: State<SoftwareDirectorTerminal?>,
        ) {
            scope.launch {
                com.belnerel.liveassistant.ui.live.updateOutputLevel(terminalStore, terminalState)
            }
        }
    }
}
