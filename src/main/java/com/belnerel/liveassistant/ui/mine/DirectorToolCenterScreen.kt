/*
 * Shows a settings-area tool screen that reads the current director config, its TTS modules, the
 * fixed audio tasks and the API mode settings from four local stores, and offers low-frequency
 * actions on them. Each store flow is collected into Compose state, so any write the actions make
 * flows back and recomposes the counts and the button enablement. Actions run as coroutines on the
 * composition's scope, write to the stores and then show a Toast. All cards share one wrapper,
 * DirectorToolCard, for title, optional subtitle, divider and body layout.
 */
package com.belnerel.liveassistant.ui.mine

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.local.ApiModeSettingsStore
import com.belnerel.liveassistant.data.local.DirectorConfigCatalogStore
import com.belnerel.liveassistant.data.local.DirectorTtsModuleStore
import com.belnerel.liveassistant.data.local.TtsAudioTaskStore
import com.belnerel.liveassistant.domain.model.ApiModeSettings
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.TtsAudioTask
import com.belnerel.liveassistant.domain.tts.DirectorTtsAudioTaskFactory
import com.belnerel.liveassistant.domain.tts.DirectorTtsModuleDefaults
import com.belnerel.liveassistant.domain.tts.DirectorTtsModuleJson
import kotlinx.coroutines.launch

@Composable
fun DirectorToolCenterScreen(
    onBackToMine: () -> Unit
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Each store is remembered so it is built once per composition instead of on every
    // recomposition; all four take the same context.
    val directorConfigStore = remember { DirectorConfigCatalogStore(context) }
    val directorTtsModuleStore = remember { DirectorTtsModuleStore(context) }
    val audioTaskStore = remember { TtsAudioTaskStore(context) }
    val apiModeSettingsStore = remember { ApiModeSettingsStore(context) }

    // With an initial value of null, the config is null until the store first emits, so the action
    // buttons that need a config stay disabled until then.
    val directorConfig = directorConfigStore.currentRecordFlow
        .collectAsState(initial = null).value?.config
    // Gives modulesFlow a non-null id even while no config has loaded; moduleConfigs follows
    // whichever config id is current.
    val directorConfigId = directorConfig?.id.orEmpty()
    val moduleConfigs by directorTtsModuleStore.modulesFlow(directorConfigId)
        .collectAsState(initial = emptyList())
    val audioTasks by audioTaskStore.tasksFlow.collectAsState(initial = emptyList())
    // Until the store emits, default ApiModeSettings are used, so tasks built in that window take
    // the defaults.
    val apiModeSettings by apiModeSettingsStore.settingsFlow
        .collectAsState(initial = ApiModeSettings())

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = "生成工具",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
        )

        OutlinedButton(
            onClick = onBackToMine,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("← 返回我的")
        }

        DirectorToolOverviewCard(
            config = directorConfig,
            modules = moduleConfigs,
            tasks = audioTasks
        )

        DirectorToolActionCard(
                config = directorConfig,
                modules = moduleConfigs,
                tasks = audioTasks,
            onBuildModules = onBuildModules@{
                // Returns from this lambda only, not the screen, when no config is loaded; the
                // button is also disabled then, and binding to a local val gives a non-null config
                // for the coroutine.
                val config = directorConfig ?: return@onBuildModules
                scope.launch {
                    // The tasks below are built from this freshly built list, not from the
                    // moduleConfigs state, because that state still holds the pre-save value until
                    // the store emits and the screen recomposes.
                    val modules = DirectorTtsModuleDefaults.buildDefaultModules(config)
                    directorTtsModuleStore.saveModules(config.id, modules)
                    val tasks = DirectorTtsAudioTaskFactory.buildFixedAudioTasks(
                            configId = config.id,
                            configName = config.configName,
                            modules = modules,
                            apiModeSettings = apiModeSettings
                        )
                        audioTaskStore.saveTasks(tasks)
                    // The scope from rememberCoroutineScope runs on the composition's main-thread
                    // context, so the Toast can be shown directly after the suspend saves.
                    Toast.makeText(context, "模块和任务已生成", Toast.LENGTH_SHORT).show()
                }
            },
            onRebuildTasks = onRebuildTasks@{
                val config = directorConfig ?: return@onRebuildTasks
                scope.launch {
                    // Unlike the build action, this reuses the modules already stored for the
                    // config as captured at the last recomposition; the button is enabled only
                    // when that list is non-empty.
                    val tasks = DirectorTtsAudioTaskFactory.buildFixedAudioTasks(
                        configId = config.id,
                        configName = config.configName,
                        modules = moduleConfigs,
                        apiModeSettings = apiModeSettings
                    )
                    audioTaskStore.saveTasks(tasks)
                    Toast.makeText(context, "音频任务已重新生成", Toast.LENGTH_SHORT).show()
                }
            },
                onCopyModuleJson = {
                    clipboard.setText(AnnotatedString(DirectorTtsModuleJson.toJsonText(moduleConfigs)))
                    Toast.makeText(context, "导播模块 JSON 已复制", Toast.LENGTH_SHORT).show()
                },
                onClearModules = {
                    scope.launch {
                        // The possibly null config id is passed straight through here, with no
                        // early return as in the two build actions.
                        directorTtsModuleStore.clearModules(directorConfig?.id)
                        Toast.makeText(context, "导播模块已清空", Toast.LENGTH_SHORT).show()
                    }
                },
                onClearTasks = {
                    scope.launch {
                        // Takes no config id, so the call carries no per-config scoping.
                        audioTaskStore.clearTasks()
                        Toast.makeText(context, "音频任务已清空", Toast.LENGTH_SHORT).show()
                    }
                }
            )

        // Static explanatory card; the empty subtitle path is not used here because the wrapper's
        // subtitle comes from the info card.
        DirectorToolInfoCard(
            title = "为什么放在我的里面",
            content = "模块生成、任务生成、TTS 音频、配置包导出都属于低频工具。正常直播时只用控制台，日常改话术只进导播配置，工具类统一收在我的。"
        )
    }
}

/**
 * Summarises state as four text lines. Example: config null, 3 modules, 0 tasks gives "未生成" for
 * both name and room, then "3 个" and "0 条".
 */
@Composable
private fun DirectorToolOverviewCard(
    config: DirectorConfig?,
    modules: List<DirectorTtsModuleConfig>,
    tasks: List<TtsAudioTask>
) {
    DirectorToolCard(
        title = "当前状态",
        subtitle = "查看当前配置、模块数量和任务数量。"
    ) {
        Text(
            text = buildString {
                // Two fallbacks: a null config shows "未生成", while a loaded config with a blank
                // name shows "未命名配置".
                appendLine("当前配置：${config?.configName?.ifBlank { "未命名配置" } ?: "未生成"}")
                appendLine("直播间：${config?.roomName?.ifBlank { "未填写" } ?: "未生成"}")
                appendLine("导播模块：${modules.size} 个")
                append("固定音频任务：${tasks.size} 条")
            },
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Holds no state; enablement is derived from the arguments, and every click is forwarded to the
 * caller's lambdas.
 */
@Composable
private fun DirectorToolActionCard(
    config: DirectorConfig?,
    modules: List<DirectorTtsModuleConfig>,
    tasks: List<TtsAudioTask>,
    onBuildModules: () -> Unit,
    onRebuildTasks: () -> Unit,
    onCopyModuleJson: () -> Unit,
    onClearModules: () -> Unit,
    onClearTasks: () -> Unit
) {
    DirectorToolCard(
        title = "模块生成 / 任务生成",
        subtitle = "低频操作：生成模块、重新生成音频任务、复制 JSON、清空任务。"
    ) {
        Button(
            onClick = onBuildModules,
            enabled = config != null,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("生成导播模块")
        }

        // Rebuilding tasks needs both a config and existing modules, since it reuses the stored
        // modules rather than generating new ones.
        Button(
            onClick = onRebuildTasks,
            enabled = config != null && modules.isNotEmpty(),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("重新生成音频任务")
        }

        // Copy and clear of modules depend only on the module list, not on whether a config is
        // loaded.
        OutlinedButton(
            onClick = onCopyModuleJson,
            enabled = modules.isNotEmpty(),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("复制导播模块 JSON")
        }

        OutlinedButton(
            onClick = onClearModules,
            enabled = modules.isNotEmpty(),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("清空导播模块")
        }

        OutlinedButton(
            onClick = onClearTasks,
            enabled = tasks.isNotEmpty(),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("清空音频任务")
        }
    }
}

/**
 * Passes an empty subtitle so the shared card skips the subtitle line and goes straight from title
 * to divider.
 */
@Composable
private fun DirectorToolInfoCard(
    title: String,
    content: String
) {
    DirectorToolCard(
        title = title,
        subtitle = ""
    ) {
        Text(
            text = content,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Shared card layout; content is a ColumnScope lambda, so its children get this column's 8dp
 * spacing and 14dp padding.
 */
@Composable
private fun DirectorToolCard(
    title: String,
    subtitle: String,
    content: @Composable ColumnScope.() -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            // A blank or whitespace-only subtitle is omitted entirely, while the divider below is
            // still always drawn.
            if (subtitle.isNotBlank()) {
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            Divider()
            content()
        }
    }
}
