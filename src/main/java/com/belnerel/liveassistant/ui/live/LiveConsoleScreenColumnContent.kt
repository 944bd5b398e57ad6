/*
 * Lists the generated director plans as full-width buttons and applies the one tapped. Each button
 * launches applyPlan in the given scope, which switches the catalog's current config and then
 * records the same config on the terminal. On success it writes a message to feedback and closes
 * the picker through showPlanPicker. The terminal state decides which button is marked current and
 * whether the buttons are enabled, because plans cannot change while the director runs.
 */
package com.belnerel.liveassistant.ui.live

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belnerel.liveassistant.data.local.DirectorConfigCatalogStore
import com.belnerel.liveassistant.data.local.DirectorConfigRecord
import com.belnerel.liveassistant.data.local.SoftwareDirectorTerminalStore
import com.belnerel.liveassistant.domain.model.SoftwareDirectorTerminal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LiveConsoleScreenColumnContent(
    private val readyPlans: List<DirectorConfigRecord>,
    private val scope: CoroutineScope,
    private val configCatalog: DirectorConfigCatalogStore,
    private val terminalStore: SoftwareDirectorTerminalStore,
    private val terminalState: State<SoftwareDirectorTerminal?>,
    private val feedback: MutableState<String>,
    private val showPlanPicker: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // With no ready plans only this hint shows, and the loop below draws nothing.
            if (readyPlans.isEmpty()) {
                Text("暂无已生成方案，请先完成快速开始。")
            }
            // A null terminal counts as not running, so the buttons stay enabled before the
            // terminal has loaded.
            readyPlans.forEach { record ->
                val running = terminalState.value?.isRunning == true
                OutlinedButton(
                    onClick = { launchPlanApply(scope, configCatalog, record, terminalStore, feedback, showPlanPicker) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !running,
                    content = {
                        planButtonContent(record, terminalState)
                    },
                )
            }
            // This is the same running check the buttons use, shown once below the list to explain
            // why they are disabled.
            if (terminalState.value?.isRunning == true) {
                Text(
                    "导播运行中不可切换方案，请先停止导播。",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    /** 应用当前方案进导播 */
    private fun launchPlanApply(
        scope: CoroutineScope,
        configCatalog: DirectorConfigCatalogStore,
        record: DirectorConfigRecord,
        terminalStore: SoftwareDirectorTerminalStore,
        feedback: MutableState<String>,
        showPlanPicker: MutableState<Boolean>,
    ) {
        // The store calls are suspend functions, so they run in a launched coroutine and the click
        // handler returns at once.
        scope.launch {
            applyPlan(
                configCatalog = configCatalog,
                record = record,
                terminalStore = terminalStore,
                feedback = feedback,
                showPlanPicker = showPlanPicker,
            )
        }
    }
}

/** Makes [record] the current plan and this terminal's plan, then closes the picker. */
private suspend fun applyPlan(
    configCatalog: DirectorConfigCatalogStore,
    record: DirectorConfigRecord,
    terminalStore: SoftwareDirectorTerminalStore,
    feedback: MutableState<String>,
    showPlanPicker: MutableState<Boolean>,
) {
    runCatching {
        // Order matters. If switchCurrent throws, the terminal is never updated. If selectConfig
        // throws, the catalog has already switched.
        configCatalog.switchCurrent(record.configId)
        terminalStore.selectConfig(record.configId, record.config.configName)
    }.onSuccess {
        feedback.value = "已选择导播方案：${record.config.configName}"
        // The picker closes only on success. On failure it stays open so another plan can be
        // chosen.
        showPlanPicker.value = false
    }.onFailure {
        // For example, a failure whose exception has a null message shows the prefix followed by
        // the fallback text.
        feedback.value = "方案切换失败：${it.message ?: "方案已不可用"}"
    }
}

/** One plan button's label: its name, marked when it is the terminal's current plan. */
@Composable
private fun planButtonContent(record: DirectorConfigRecord, terminalState: State<SoftwareDirectorTerminal?>) {
    // Matching is by configId, not name. For example, if the terminal's selected id equals this
    // record's id, a plan named A shows as "A（当前）".
    val selected = terminalState.value?.selectedConfigId == record.configId
    Text(if (selected) "${record.config.configName}（当前）" else record.config.configName)
}
