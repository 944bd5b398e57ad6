package com.belnerel.liveassistant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.DirectorBasicSettingsStore
import com.belnerel.liveassistant.data.local.DirectorConfigCatalogStore
import com.belnerel.liveassistant.data.local.DirectorTtsModuleStore
import com.belnerel.liveassistant.data.local.SetupProductRules
import com.belnerel.liveassistant.data.local.SoftwareDirectorTerminalStore
import com.belnerel.liveassistant.data.local.persistedPlanIsReady
import com.belnerel.liveassistant.ui.live.SoftwareDirectorPlaybackRuntime
import com.belnerel.liveassistant.ui.mine.QuickStartProgress
import kotlinx.coroutines.launch

/** 直播助手页：当前方案的快速开始准备进度，准备好后开播。 */
@Composable
internal fun QuickStartLiveScreen(
    onBeforeStartSession: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val app = context.applicationContext
    val record = remember { DirectorConfigCatalogStore(app) }.currentRecordFlow.collectAsState(initial = null).value
    val basics = remember { DirectorBasicSettingsStore(app) }.settingsFlow.collectAsState(initial = emptyList()).value
    val settings = remember { BossBackendSettingsStore(app) }.settingsFlow.collectAsState(initial = BossBackendSettings()).value
    val configId = record?.configId.orEmpty()
    val modules = remember(configId) { DirectorTtsModuleStore(app).modulesFlow(configId) }.collectAsState(initial = emptyList()).value
    val terminalStore = remember { SoftwareDirectorTerminalStore(app) }
    val status = remember { mutableStateOf("") }
    val progress = QuickStartProgress.from(
        profileReady = record != null && SetupProductRules.primary(record.products) != null,
        directorReady = persistedPlanIsReady(record, basics.any { it.configId == configId }, modules.size),
        deviceReady = settings.backendDeviceId != null,
    )

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("直播助手", style = MaterialTheme.typography.titleLarge)
        Text(record?.config?.configName ?: "暂无已生成方案，请先完成快速开始。")
        Text("准备状态：${progress.lifecycle.title}（${progress.completedSteps}/${progress.steps.size}）")
        progress.steps.forEach { step ->
            Text("${if (step.isComplete) "✓" else "○"} ${step.id.title}", style = MaterialTheme.typography.titleSmall)
            if (!step.isComplete) Text(step.id.description, style = MaterialTheme.typography.bodySmall)
        }
        Button(
            onClick = {
                val current = record ?: return@Button
                onBeforeStartSession()
                scope.launch {
                    val terminal = terminalStore.ensureForPlan(current.configId, current.config.roomName)
                    if (terminal == null) {
                        status.value = "没有可用的导播终端"
                    } else {
                        SoftwareDirectorPlaybackRuntime.start(app, terminal.terminalId, current.config)
                        status.value = "导播已启动：${current.config.configName}"
                    }
                }
            },
            enabled = record != null,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("开始直播") }
        OutlinedButton(
            onClick = {
                SoftwareDirectorPlaybackRuntime.stop()
                status.value = "导播已停止"
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("停止直播") }
        if (status.value.isNotBlank()) Text(status.value)
    }
}
