/*
 * Renders a Compose screen that lists the text-to-speech audio tasks for the current director
 * configuration and lets the user rebuild, clear, copy and pre-check them. The screen creates its
 * four stores once with remember and collects their flows as state. The config's id selects which
 * module flow is read, and the task flow feeds every card. Actions that write run as suspend
 * helpers in the screen's coroutine scope and change only the task store; the refreshed task flow
 * then recomposes the screen. The preflight summary is computed in memory and kept only in local
 * state.
 */
package com.belnerel.liveassistant.ui.tts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import com.belnerel.liveassistant.data.local.ApiModeSettingsStore
import com.belnerel.liveassistant.data.local.DirectorConfigCatalogStore
import com.belnerel.liveassistant.data.local.DirectorTtsModuleStore
import com.belnerel.liveassistant.data.local.TtsAudioTaskStore
import com.belnerel.liveassistant.domain.model.ApiModeSettings
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.TtsAudioStatus
import com.belnerel.liveassistant.domain.model.TtsAudioTask
import com.belnerel.liveassistant.domain.tts.DirectorTtsAudioTaskFactory
import com.belnerel.liveassistant.ui.design.BossDivider
import com.belnerel.liveassistant.ui.design.BossEmptyState
import com.belnerel.liveassistant.ui.design.BossInfoCard
import com.belnerel.liveassistant.ui.design.BossPrimaryButton
import com.belnerel.liveassistant.ui.design.BossSecondaryButton
import com.belnerel.liveassistant.ui.design.BossSectionHeader
import com.belnerel.liveassistant.ui.design.BossShapes
import com.belnerel.liveassistant.ui.design.BossSpacing
import com.belnerel.liveassistant.ui.design.BossStatusBadge
import com.belnerel.liveassistant.ui.design.BossStatusTone
import com.belnerel.liveassistant.ui.mine.FormalFixedScriptPanel
import kotlinx.coroutines.launch

@Composable
fun TtsAudioCenterScreen(
    onBackToDirectorConfig: () -> Unit,
    onFinished: () -> Unit = {}
) {
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    val scope = rememberCoroutineScope()

    val configStore = remember { DirectorConfigCatalogStore(context) }
    val moduleStore = remember { DirectorTtsModuleStore(context) }
    val taskStore = remember { TtsAudioTaskStore(context) }
    val apiStore = remember { ApiModeSettingsStore(context) }

    // The config stays null until the catalog store emits a current record, so every use below
    // must handle a missing config.
    val config = configStore.currentRecordFlow.collectAsState(initial = null).value?.config
    // The module flow is picked by the current config id, so the flow being read changes once the
    // config record arrives.
    val modules by moduleStore.modulesFlow(config?.id.orEmpty()).collectAsState(initial = emptyList())
    val tasks by taskStore.tasksFlow.collectAsState(initial = emptyList())
    val apiSettings by apiStore.settingsFlow.collectAsState(initial = ApiModeSettings())

    // Filter and preflight text use plain remember, so both reset when the screen leaves
    // composition.
    var filter by remember { mutableStateOf(TtsTaskFilter.ALL) }
    var preflightResult by remember { mutableStateOf("") }

    // This runs on every recomposition, and the `when` must cover each filter entry because it is
    // used as an expression. ALL passes the list through unchanged.
    val filteredTasks = when (filter) {
        TtsTaskFilter.ALL -> tasks
        TtsTaskFilter.WAITING -> tasks.filter { it.status == TtsAudioStatus.WAITING }
        TtsTaskFilter.GENERATING -> tasks.filter { it.status == TtsAudioStatus.GENERATING }
        TtsTaskFilter.SUCCESS -> tasks.filter { it.status == TtsAudioStatus.SUCCESS }
        TtsTaskFilter.FAILED -> tasks.filter { it.status == TtsAudioStatus.FAILED }
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(BossSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(BossSpacing.lg)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(BossSpacing.md),
                verticalAlignment = Alignment.Top
            ) {
                BossSecondaryButton(
                    text = "返回",
                    onClick = onBackToDirectorConfig
                )
                BossSectionHeader(
                    title = "音频任务与音频包",
                    subtitle = "按当前导播配置生成固定音频任务，查看成功、失败和重试依据。",
                    modifier = Modifier.weight(1f)
                )
            }

            // Voice falls back from name to id to "未设置". For example, a blank name with id "v1"
            // shows "v1", and both blank shows "未设置". All the counts in this card use the
            // unfiltered task list.
            TtsAudioOverviewCard(
                configName = config?.configName.orEmpty(),
                modeText = apiSettings.modeText,
                providerText = apiSettings.ttsProviderForTask,
                voiceText = apiSettings.voiceNameForTask.ifBlank { apiSettings.voiceIdForTask.ifBlank { "未设置" } },
                tasks = tasks
            )

            // Building needs a loaded config and at least one module. Preflight counts the full
            // task list, not the filtered one. Unique texts are trimmed, non-blank and distinct,
            // so "hi", " hi " and "" count as 1. The expected new TTS calls equal the WAITING
            // count, not the unique-text count. Copying also uses the full list, one line per
            // task, showing the file path or the text when the path is blank.
            TtsAudioActionCard(
                canBuildTasks = config != null && modules.isNotEmpty(),
                onOpenFormalAudioPreflight = {
                    val uniqueTexts = tasks.map { it.text.trim() }.filter { it.isNotBlank() }.distinct().size
                    val waiting = tasks.count { it.status == TtsAudioStatus.WAITING }
                    val success = tasks.count { it.status == TtsAudioStatus.SUCCESS }
                    val failed = tasks.count { it.status == TtsAudioStatus.FAILED }
                    preflightResult = "预检完成：总任务 ${tasks.size}｜唯一话术 ${uniqueTexts}｜待生成 ${waiting}｜已成功 ${success}｜失败 ${failed}｜预计新增 TTS 调用 ${waiting} 次"
                },
                onRebuildTasks = {
                    val safeConfig = config
                    if (safeConfig != null) {
                        // Modules and apiSettings are read when the click runs. The coroutine
                        // belongs to rememberCoroutineScope, so leaving the screen cancels a
                        // rebuild that is still running.
                        scope.launch {
                            rebuildAudioTasks(
                                config = safeConfig,
                                taskStore = taskStore,
                                modules = modules,
                                apiSettings = apiSettings
                            )
                        }
                    }
                },
                onClearTasks = {
                    scope.launch {
                        // Clearing runs in the same scope and, like a rebuild, shows up here only
                        // through the task flow.
                        clearAudioTasks(taskStore)
                    }
                },
                onCopyTaskList = {
                    val text = tasks.joinToString(separator = "\n") {
                        "${it.moduleTitle} · ${it.fileName} · ${ttsStatusText(it.status)} · ${it.filePath.ifBlank { it.text }}"
                    }
                    clipboardManager.setText(AnnotatedString(text))
                }
            )

            // Selecting a filter only changes local state, which recomputes filteredTasks on the
            // next recomposition.
            TtsTaskFilterButtons(
                selected = filter,
                onSelect = { filter = it }
            )

            // The module summary follows the filter, while the overview card above always counts
            // every task.
            TtsModuleSummaryCard(tasks = filteredTasks)

            // The card appears only after preflight has run. It shows the snapshot taken at that
            // click and does not refresh when tasks change later.
            if (preflightResult.isNotBlank()) {
                BossInfoCard(title = "预检结果") {
                    Text(text = preflightResult)
                }
            }

            TtsTaskListCard(tasks = filteredTasks)

            // The fixed-script panel is shown only once a config is loaded and receives that
            // config's id.
            config?.let { FormalFixedScriptPanel(it.id) }
        }
    }
}

@Composable
private fun TtsAudioOverviewCard(
    configName: String,
    modeText: String,
    providerText: String,
    voiceText: String,
    tasks: List<TtsAudioTask>
) {
    BossInfoCard(
        title = "当前任务状态",
        subtitle = "真实 TTS 取决于当前后端和供应商凭据；内部链路不会被标记为真实音频。"
    ) {
        FormalAudioRow(label = "配置", value = configName.ifBlank { "未命名配置" })
        FormalAudioRow(label = "接口模式", value = modeText)
        FormalAudioRow(label = "TTS 服务", value = providerText)
        FormalAudioRow(label = "主音色", value = voiceText)
        Row(
            horizontalArrangement = Arrangement.spacedBy(BossSpacing.sm),
            verticalAlignment = Alignment.Top
        ) {
            BossStatusBadge(
                text = "共 ${tasks.size}",
                tone = BossStatusTone.Info
            )
            BossStatusBadge(
                text = "待 ${tasks.count { it.status == TtsAudioStatus.WAITING }}",
                tone = BossStatusTone.Neutral
            )
            BossStatusBadge(
                text = "生成中 ${tasks.count { it.status == TtsAudioStatus.GENERATING }}",
                tone = BossStatusTone.Running
            )
            BossStatusBadge(
                text = "成功 ${tasks.count { it.status == TtsAudioStatus.SUCCESS }}",
                tone = BossStatusTone.Success
            )
            // The failure badge uses the Error tone only when at least one task has FAILED;
            // otherwise it stays Neutral.
            BossStatusBadge(
                text = "失败 ${tasks.count { it.status == TtsAudioStatus.FAILED }}",
                tone = if (tasks.count { it.status == TtsAudioStatus.FAILED } > 0) {
                    BossStatusTone.Error
                } else {
                    BossStatusTone.Neutral
                }
            )
        }
    }
}

@Composable
private fun TtsAudioActionCard(
    canBuildTasks: Boolean,
    onOpenFormalAudioPreflight: () -> Unit,
    onRebuildTasks: () -> Unit,
    onClearTasks: () -> Unit,
    onCopyTaskList: () -> Unit
) {
    BossInfoCard(
        title = "任务操作",
        subtitle = "先从当前导播模块生成音频任务，再批量生成或审计失败项。"
    ) {
        BossPrimaryButton(
            text = "正式音频包生成预检",
            onClick = onOpenFormalAudioPreflight,
            modifier = Modifier.fillMaxWidth()
        )

        Text(
            text = "预检会统计唯一话术、可复用验证音频和预计新增 TTS 调用；未确认前不会发起批量生成。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )

        // When there is no config or no modules, this button is disabled, so the rebuild path
        // cannot be reached from here.
        BossPrimaryButton(
            text = "按当前导播模块生成音频任务",
            onClick = onRebuildTasks,
            modifier = Modifier.fillMaxWidth(),
            enabled = canBuildTasks
        )
        BossSecondaryButton(
            text = "复制音频任务清单",
            onClick = onCopyTaskList,
            modifier = Modifier.fillMaxWidth()
        )
        BossSecondaryButton(
            text = "清空音频任务",
            onClick = onClearTasks,
            modifier = Modifier.fillMaxWidth()
        )
        Text(
            text = "欢迎、点赞、关注会优先生成固定后缀音频；外部 TTS 凭据不可用时只记录失败原因。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
private fun TtsTaskFilterButtons(
    selected: TtsTaskFilter,
    onSelect: (TtsTaskFilter) -> Unit
) {
    BossInfoCard(title = "任务筛选") {
        // Buttons follow the declaration order of the filter's entries. The selected entry is
        // drawn as a primary button and the rest as secondary buttons.
        TtsTaskFilter.entries.forEach { item ->
            if (selected == item) {
                BossPrimaryButton(
                    text = item.text,
                    onClick = { onSelect(item) },
                    modifier = Modifier.fillMaxWidth()
                )
            } else {
                BossSecondaryButton(
                    text = item.text,
                    onClick = { onSelect(item) },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}

@Composable
private fun TtsModuleSummaryCard(
    tasks: List<TtsAudioTask>
) {
    BossInfoCard(title = "按模块统计") {
        if (tasks.isEmpty()) {
            BossEmptyState(
                title = "暂无任务",
                subtitle = "当前筛选条件下没有音频任务。"
            )
        } else {
            // Only these seven module keys are summarized. Tasks with any other key are counted in
            // no row, so a non-empty filtered list whose keys all fall outside this set leaves the
            // card with no text.
            TtsModuleSummary("冷场设置", tasks, "cold_scene")
            TtsModuleSummary("促单设置", tasks, "closing_deal")
            TtsModuleSummary("进场欢迎固定后缀", tasks, "welcome")
            TtsModuleSummary("点赞感谢固定后缀", tasks, "like")
            TtsModuleSummary("关注感谢固定后缀", tasks, "follow")
            TtsModuleSummary("关键词弹幕回复", tasks, "comment_keyword")
            TtsModuleSummary("普通弹幕固定后缀", tasks, "comment_latest")
        }
    }
}

@Composable
private fun TtsModuleSummary(
    title: String,
    tasks: List<TtsAudioTask>,
    moduleKey: String
) {
    // A module with no matching tasks returns early and renders no row at all.
    val moduleTasks = tasks.filter { it.moduleKey == moduleKey }
    if (moduleTasks.isEmpty()) return

    // GENERATING tasks are in the total but not in any listed status, so the parts can fall short
    // of the total. For example, with 5 tasks of which 1 is generating, 2 waiting, 1 success and 1
    // failed, the listed statuses add up to 4.
    Text(
        text = "$title：${moduleTasks.size} 条 · " +
            "待生成 ${moduleTasks.count { it.status == TtsAudioStatus.WAITING }} · " +
            "成功 ${moduleTasks.count { it.status == TtsAudioStatus.SUCCESS }} · " +
            "失败 ${moduleTasks.count { it.status == TtsAudioStatus.FAILED }}",
        style = MaterialTheme.typography.bodyMedium
    )
}

@Composable
private fun TtsTaskListCard(
    tasks: List<TtsAudioTask>
) {
    BossInfoCard(
        title = "任务列表",
        subtitle = "最多展示前 30 条；完整清单可复制用于审计。"
    ) {
        if (tasks.isEmpty()) {
            BossEmptyState(
                title = "暂无任务",
                subtitle = "请先生成导播配置和模块，再回到这里生成音频任务。"
            )
        } else {
            // Only the first 30 tasks are rendered, and the zero-based index becomes a one-based
            // label.
            tasks.take(30).forEachIndexed { index, task ->
                TtsTaskItemCard(index = index, task = task)
            }

            // Reports how many tasks are hidden; 45 tasks gives "还有 15 条".
            if (tasks.size > 30) {
                Text(
                    text = "还有 ${tasks.size - 30} 条未展示，可复制任务清单做完整审计。",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

@Composable
private fun TtsTaskItemCard(
    index: Int,
    task: TtsAudioTask
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = BossShapes.Medium,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Column(
            modifier = Modifier.padding(BossSpacing.md),
            verticalArrangement = Arrangement.spacedBy(BossSpacing.xs)
        ) {
            Text(
                text = "${index + 1}. ${task.moduleTitle}",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                text = "状态：${ttsStatusText(task.status)} · 文件：${task.fileName}",
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                text = "音色：${task.voiceName.ifBlank { "未设置" }} · 格式：${task.audioFormat} · 采样率：${task.sampleRate}",
                style = MaterialTheme.typography.bodySmall
            )
            BossDivider()
            // Shows the generated file path when there is one, otherwise the task's source text.
            Text(
                text = task.filePath.ifBlank { task.text },
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

@Composable
private fun FormalAudioRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(BossSpacing.sm),
        verticalAlignment = Alignment.Top
    ) {
        // The label and value split the row width 32 to 68 through weights.
        Text(
            text = label,
            modifier = Modifier.weight(0.32f),
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = value,
            modifier = Modifier.weight(0.68f),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * The `when` is exhaustive over the status enum, so adding a status without a label here will not
 * compile.
 */
private fun ttsStatusText(status: TtsAudioStatus): String {
    return when (status) {
        TtsAudioStatus.WAITING -> "待生成"
        TtsAudioStatus.GENERATING -> "生成中"
        TtsAudioStatus.SUCCESS -> "成功"
        TtsAudioStatus.FAILED -> "失败"
    }
}

/**
 * Replaces the whole task list with the fixed-audio tasks built from the given modules.
 */
private suspend fun rebuildAudioTasks(
    config: DirectorConfig,
    taskStore: TtsAudioTaskStore,
    modules: List<DirectorTtsModuleConfig>,
    apiSettings: ApiModeSettings
) {
    // The factory result goes straight to saveTasks; this function does not read or merge the
    // existing task list.
    taskStore.saveTasks(
        DirectorTtsAudioTaskFactory.buildFixedAudioTasks(
            configId = config.id,
            configName = config.configName,
            modules = modules,
            apiModeSettings = apiSettings
        )
    )
}

/**
 * A suspend wrapper so the clear action can run inside scope.launch like the rebuild action.
 */
private suspend fun clearAudioTasks(taskStore: TtsAudioTaskStore) {
    taskStore.clearTasks()
}
