/*
 * Builds the live console tab and, alongside it, the once-per-process battery-optimisation check
 * and the summary of a plan's stored fixed-audio pack. The screen collects the terminal, catalog,
 * backend settings, voice settings, audio-pack states and runtime instruction from their stores.
 * From these it derives the selected plan, its voice and an audio-pack overview. Those values feed
 * the quick-start progress and the preparation card's policy, and are handed to the console,
 * instruction, queue, status and preflight sections. Shared MutableState holders such as feedback
 * and the dialog flags are written by those sections and read back here to show the plan picker,
 * name editor and battery guide dialogs.
 */
package com.belnerel.liveassistant.ui.live

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.DirectorBasicSettingsStore
import com.belnerel.liveassistant.data.local.DirectorConfigCatalogStore
import com.belnerel.liveassistant.data.local.DirectorConfigRecord
import com.belnerel.liveassistant.data.local.LiveRoomConnectionPolicy
import com.belnerel.liveassistant.data.local.RuntimeInstructionStore
import com.belnerel.liveassistant.data.local.ScriptAudioPackStateStore
import com.belnerel.liveassistant.data.local.ScriptAudioPackStoredItemState
import com.belnerel.liveassistant.data.local.SoftwareDirectorTerminalStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.domain.live.RemoteControlSyncRetrier
import com.belnerel.liveassistant.ui.mine.QuickStartProgress
import com.belnerel.liveassistant.ui.mine.QuickStartReadinessInput
import com.belnerel.liveassistant.ui.mine.QuickStartStepId
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The 直播助手 tab: this phone's director terminal (card binding, plan, volume, speed, start and
 * stop), the admin top-priority instruction, the live queue and the pre-live checks.
 */
@Composable
fun LiveConsoleScreen(
    onStartConsole: () -> Unit,
    onCreateConfig: () -> Unit,
    onOpenDirectorTab: () -> Unit,
) {
    // Stores are built on the application context, while context itself is kept for starting
    // activities and for the child sections.
    val context = LocalContext.current
    val appContext = context.applicationContext
    val scope = rememberCoroutineScope()
    // Each store and the client are created once per composition of this screen and reused across
    // recompositions.
    val terminalStore = remember { SoftwareDirectorTerminalStore(appContext) }
    val backendSettingsStore = remember { BossBackendSettingsStore(appContext) }
    val backendClient = remember { BossBackendClient() }
    val configCatalog = remember { DirectorConfigCatalogStore(appContext) }
    val runtimeInstructionStore = remember { RuntimeInstructionStore(appContext) }
    // The terminal is kept as a State rather than a delegated value because child sections receive
    // the State itself and read it later.
    val terminalState = terminalStore.terminalFlow.collectAsState(initial = null)
    val records by configCatalog.recordsFlow.collectAsState(initial = emptyList())
    val currentRecord by configCatalog.currentRecordFlow.collectAsState(initial = null)
    val backendSettings by backendSettingsStore.settingsFlow.collectAsState(initial = BossBackendSettings())
    // The store is built inside remember and only its flow is collected, so recomposition does not
    // create new stores.
    val basicSettings by remember { DirectorBasicSettingsStore(appContext).settingsFlow }.collectAsState(initial = emptyList())
    val audioStates by remember { ScriptAudioPackStateStore(appContext).statesByConfigFlow }.collectAsState(initial = emptyMap())
    val activeInstruction = runtimeInstructionStore.currentInstructionFlow.collectAsState(initial = null)

    // feedback is the single message line shared by the child sections and the conflict-message
    // collector below.
    val feedback = remember { mutableStateOf("") }
    val cardCodeInput = remember { mutableStateOf("") }
    val bindingCard = remember { mutableStateOf(false) }
    val showEditor = remember { mutableStateOf(false) }
    val showPlanPicker = remember { mutableStateOf(false) }
    val startingDirector = remember { mutableStateOf(false) }
    val showBatteryGuide = remember { mutableStateOf(false) }
    val adminInstructionText = remember { mutableStateOf("") }
    val terminalName = remember { mutableStateOf("") }
    val preflightReport = remember { mutableStateOf<LivePreflightReport?>(null) }
    // The snapshot is refreshed by the polling effect below and read by the queue card and the
    // status panel.
    val playbackSnapshot = remember { mutableStateOf(LiveAudioPlaybackCoordinator.PlaybackSnapshot()) }
    val terminal = terminalState.value
    // The sliders follow the stored values until the user drags them.
    val pendingVolume = remember(terminal?.volume) { mutableStateOf((terminal?.volume ?: 70).toFloat()) }
    // Keyed on the stored speed, so a new stored value replaces any pending drag; with no
    // terminal, the speed starts at 1.
    val pendingPlaybackSpeed = remember(terminal?.playbackSpeed) { mutableStateOf(terminal?.playbackSpeed ?: 1f) }

    // Only plans with a finished summary can be directed; the terminal's plan wins over the
    // catalog's current one.
    val readyPlans = records.filter { it.planSummary.isReady }
    // Example: if the terminal's selected plan is not ready, the catalog's current plan is used if
    // it is ready; if neither is, the selection is null.
    val selectedPlan = readyPlans.firstOrNull { it.configId == terminal?.selectedConfigId }
        ?: readyPlans.firstOrNull { it.configId == currentRecord?.configId }
    // A blank voice in the basic settings counts as unset, so the plan's currentVoiceId is used,
    // and "" results when neither exists.
    val voiceId = basicSettings.firstOrNull { it.configId == selectedPlan?.configId }?.voiceId
        ?.ifBlank { null } ?: selectedPlan?.currentVoiceId.orEmpty()
    // With no selected plan, the states map is empty and the overview status becomes NO_CONFIG.
    val audioPackOverview = scriptAudioPackOverview(selectedPlan, selectedPlan?.let { audioStates[it.configId] }.orEmpty())

    // Keyed on Unit, this runs once for the screen's lifetime and routes backend conflict messages
    // into feedback.
    LaunchedEffect(Unit) {
        RemoteControlSyncRetrier._conflictMessage.collect(FeedbackCollector(feedback))
    }
    LaunchedEffect(Unit) {
        // The playback snapshot is polled every 500 ms until the effect is cancelled when the
        // screen leaves composition.
        while (true) {
            playbackSnapshot.value = LiveAudioPlaybackCoordinator.snapshot()
            delay(500L)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("直播助手", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)

        // Seven readiness flags go into the progress evaluation; preflight counts as ready only
        // after a report with READY status exists.
        val progress = QuickStartProgress.evaluate(
            QuickStartReadinessInput(
                profileReady = selectedPlan != null,
                liveRoomReady = selectedPlan?.room?.let(LiveRoomConnectionPolicy::isReady) == true,
                voiceReady = voiceId.isNotBlank(),
                directorPlanReady = selectedPlan?.planSummary?.isReady == true,
                scriptAudioReady = audioPackOverview.isReady,
                deviceReady = backendSettings.deviceBound,
                preflightReady = preflightReport.value?.status == LivePreflightStatus.READY,
            )
        )
        // The PREFLIGHT step is left out of completedSteps, and a preflight suggestion is passed
        // only when a report exists whose status is not READY.
        val preparation = LiveConsolePreparationCardPolicy.evaluate(
            LiveConsolePreparationCardState(
                completedSteps = progress.steps.count { it.id != QuickStartStepId.PREFLIGHT && it.isComplete },
                currentConfigValid = selectedPlan != null,
                formalAudioReady = audioPackOverview.isReady,
                deviceOnlineAndSelected = backendSettings.deviceBound && terminal?.selectedConfigId == selectedPlan?.configId,
                preflightFailureReasons = listOfNotNull(
                    preflightReport.value?.takeIf { it.status != LivePreflightStatus.READY }?.suggestion
                ),
                directorRunning = terminal?.isRunning == true,
            )
        )
        // The policy decides whether the card appears; its issues are listed in the error colour.
        if (preparation.visible) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("开播准备", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    preparation.issues.forEach {
                        Text("· $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                    Button(onClick = onStartConsole, modifier = Modifier.fillMaxWidth()) { Text("继续开播准备") }
                }
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            // Without a terminal, the console controls cannot be shown, so the card offers to
            // create one instead.
            if (terminal == null) {
                // The console card needs a terminal; this phone gets one under the entered name.
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("本机还没有导播终端", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    // The name is cut to 32 characters as it is typed.
                    OutlinedTextField(
                        value = terminalName.value,
                        onValueChange = { terminalName.value = it.take(32) },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("电脑名，例如：我的直播手机") },
                        singleLine = true,
                    )
                    Button(
                        onClick = { scope.launch { createTerminal(terminalStore, terminalName) } },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("创建导播终端") }
                }
            } else {
                // The console card receives the shared states, so binding, plan choice, start and
                // the battery guide all report back through them.
                with(
                    LiveConsoleCardContent(
                        pendingVolumeState = pendingVolume,
                        scope = scope,
                        terminalStore = terminalStore,
                        terminalState = terminalState,
                        pendingPlaybackSpeedState = pendingPlaybackSpeed,
                        context = context,
                        backendSettingsStore = backendSettingsStore,
                        backendClient = backendClient,
                        showEditorState = showEditor,
                        cardCodeInputState = cardCodeInput,
                        bindingCardState = bindingCard,
                        feedbackState = feedback,
                        selectedPlan = selectedPlan,
                        showPlanPickerState = showPlanPicker,
                        startingDirectorState = startingDirector,
                        showBatteryGuideState = showBatteryGuide,
                    )
                ) { Content() }
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            // The section's result is invoked with the Card's column scope as its receiver.
            AdminInstructionSection(
                selectedPlan = selectedPlan,
                scope = scope,
                runtimeInstructionStore = runtimeInstructionStore,
                terminal = terminalState,
                context = context,
                backendSettingsStore = backendSettingsStore,
                backendClient = backendClient,
                activeInstruction = activeInstruction,
                adminInstructionText = adminInstructionText,
                feedback = feedback,
            )(this)
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            // The queue card reads the polled playback snapshot.
            with(LiveQueueCardContent(playbackSnapshot)) { invoke() }
        }

        // A playing title is shown only while the snapshot reports an active request.
        LiveWorkflowStatusPanel(
            report = preflightReport.value,
            isRunning = terminal?.isRunning == true,
            audioPackOverview = audioPackOverview,
            playingAudioTitle = playbackSnapshot.value.takeIf { it.hasActiveRequest }?.text,
            isPlaybackMuted = terminal?.muted == true,
        )

        // The completed report is stored here and feeds both the preflight readiness flag and the
        // preparation card on the next composition.
        PreflightCheckPanel(
            backendSettings = backendSettings,
            backendClient = backendClient,
            hasCurrentConfig = selectedPlan != null,
            audioPackOverview = audioPackOverview,
            onCompleted = { preflightReport.value = it },
        )

        OutlinedButton(onClick = onOpenDirectorTab, modifier = Modifier.fillMaxWidth()) { Text("打开导播配置") }
    }

    // The plan picker appears only while a terminal exists, even if showPlanPicker was set
    // earlier.
    if (showPlanPicker.value && terminal != null) {
        AlertDialog(
            onDismissRequest = { showPlanPicker.value = false },
            title = { Text("选择导播方案") },
            text = {
                LiveConsoleScreenColumnContent(
                    readyPlans, scope, configCatalog, terminalStore, terminalState, feedback, showPlanPicker,
                )()
            },
            confirmButton = {
                TextButton(onClick = { showPlanPicker.value = false; onCreateConfig() }) { Text("新建方案") }
            },
            dismissButton = { TextButton(onClick = { showPlanPicker.value = false }) { Text("关闭") } },
        )
    }

    // editedName is remembered inside this branch, so reopening the dialog starts again from the
    // terminal's current name.
    if (showEditor.value && terminal != null) {
        val editedName = remember { mutableStateOf(terminal.displayName) }
        AlertDialog(
            onDismissRequest = { showEditor.value = false },
            title = { Text("编辑电脑名") },
            text = {
                OutlinedTextField(value = editedName.value, onValueChange = { editedName.value = it.take(32) }, singleLine = true)
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { terminalStore.rename(editedName.value) }
                    showEditor.value = false
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { showEditor.value = false }) { Text("取消") } },
        )
    }

    // This dialog is raised by checkBatteryOptimizationOnce through showBatteryGuide.
    if (showBatteryGuide.value) {
        AlertDialog(
            onDismissRequest = { showBatteryGuide.value = false },
            title = { Text("关闭电池优化") },
            text = { Text("系统的电池优化可能在锁屏后停掉导播播放。请在设置中把本应用设为“不优化”。") },
            confirmButton = {
                TextButton(onClick = {
                    showBatteryGuide.value = false
                    runCatching {
                        // The settings screen is opened inside runCatching, so a failure to start
                        // it just closes the dialog.
                        context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                    }
                }) { Text("去设置") }
            },
            dismissButton = { TextButton(onClick = { showBatteryGuide.value = false }) { Text("稍后") } },
        )
    }
}

/** Set once the battery-optimisation guide has been considered in this process. */
private var batteryOptimizationChecked = false

/**
 * After the first successful start in this process, shows the guide when the system still
 * optimises this app's battery use.
 */
internal fun checkBatteryOptimizationOnce(context: Context, showBatteryGuideState: MutableState<Boolean>) {
    // The flag is set before the PowerManager lookup, so the check happens at most once per
    // process even when no PowerManager is available.
    if (batteryOptimizationChecked) return
    batteryOptimizationChecked = true
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
    // The guide is requested only while the system still optimises this package's battery use.
    if (!powerManager.isIgnoringBatteryOptimizations(context.packageName)) {
        showBatteryGuideState.value = true
    }
}

/** Sums up the fixed audio pack stored for [record]. */
private fun scriptAudioPackOverview(
    record: DirectorConfigRecord?,
    states: Map<String, ScriptAudioPackStoredItemState>,
): ScriptAudioPackOverview {
    // Items in PLAYING status count as generated.
    val generated = states.values.count { it.status == "GENERATED" || it.status == "PLAYING" }
    val failed = states.values.count { it.status == "FAILED" }
    val generating = states.values.count { it.status == "GENERATING" }
    // The order of the cases sets the outcome: any schema-1 item gives RULES_UPGRADED even if
    // every item is generated, and generating beats ready; 3 generated and 2 failed give PARTIAL,
    // while 0 generated and 1 failed give FAILED.
    val status = when {
        record == null -> ScriptAudioPackStatus.NO_CONFIG
        states.isEmpty() -> ScriptAudioPackStatus.NOT_GENERATED
        // Audio made under the old rules (schema 1) is not played any more.
        states.values.any { it.audioPackSchemaVersion < 2 } -> ScriptAudioPackStatus.RULES_UPGRADED
        generating > 0 -> ScriptAudioPackStatus.GENERATING
        generated == states.size -> ScriptAudioPackStatus.READY
        generated > 0 -> ScriptAudioPackStatus.PARTIAL
        failed > 0 -> ScriptAudioPackStatus.FAILED
        else -> ScriptAudioPackStatus.NOT_GENERATED
    }
    // The counts are the raw tallies; items in statuses not counted above appear only in the
    // total.
    return ScriptAudioPackOverview(status, states.size, generated, failed, generating)
}
