/*
 * Renders a Compose screen that summarizes the current director config, exports it as a ZIP
 * package, and lets the user copy or preview its manifest JSON and copy the exported file path.
 * The top-level screen collects flows from three stores and derives counts and the manifest text
 * from them. It passes plain values and callbacks down to private cards, which are all built from
 * ConfigSectionCard and ConfigInfoBox. Export runs on the composition's coroutine scope, and its
 * result is written into remembered state, which recomposes the screen to show the message and
 * result card.
 */
package com.belnerel.liveassistant.ui.exporter

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.local.DirectorConfigCatalogStore
import com.belnerel.liveassistant.data.local.DirectorTtsModuleStore
import com.belnerel.liveassistant.data.local.TtsAudioTaskStore
import com.belnerel.liveassistant.domain.export.ConfigPackageExporter
import com.belnerel.liveassistant.domain.export.ConfigPackageManifestFactory
import com.belnerel.liveassistant.domain.export.ExportedConfigPackage
import com.belnerel.liveassistant.domain.model.TtsAudioStatus
import kotlinx.coroutines.launch

@Composable
fun ConfigPackageCenterScreen(onBackToDirectorConfig: () -> Unit) {
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Each store is created once and kept across recompositions; the remember calls have no keys,
    // so they are not rebuilt when inputs change.
    val configStore = remember { DirectorConfigCatalogStore(context) }
    val moduleStore = remember { DirectorTtsModuleStore(context) }
    val ttsAudioTaskStore = remember { TtsAudioTaskStore(context) }
    // currentConfig stays null until the store emits a record that has a config, and configId then
    // falls back to an empty string.
    val currentConfig = configStore.currentRecordFlow.collectAsState(initial = null).value?.config
    val configId = currentConfig?.id.orEmpty()
    // The module list follows the current config id and is empty until the first emission.
    val modules by moduleStore.modulesFlow(configId).collectAsState(initial = emptyList())
    // tasksFlow takes no config id, so the task counts and the export use every task the store
    // emits, not only tasks for this config.
    val taskList by ttsAudioTaskStore.tasksFlow.collectAsState(initial = emptyList())

    // exportedPackage keeps the last successful export; a later failure only replaces
    // exportMessage, so the old result card stays visible.
    var exportedPackage by remember { mutableStateOf<ExportedConfigPackage?>(null) }
    var exportMessage by remember { mutableStateOf("") }
    var showManifestPreview by remember { mutableStateOf(false) }

    // Rebuilt only when the config or task list changes; it is blank when there is no config,
    // which disables both manifest buttons and hides the preview.
    val manifestJson = remember(currentConfig, taskList) {
        currentConfig?.let { config ->
            ConfigPackageManifestFactory.build(config, taskList).toJsonText()
        }.orEmpty()
    }

    Surface(
        modifier = Modifier
            .fillMaxSize(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "配置包导出",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
            )

            OutlinedButton(
                onClick = onBackToDirectorConfig,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("返回导播配置")
            }

            ConfigPackageOverviewCard(
                configName = currentConfig?.configName.orEmpty(),
                roomName = currentConfig?.roomName.orEmpty(),
                moduleCount = modules.size,
                taskCount = taskList.size,
                readyAudioCount = taskList.count { it.status == TtsAudioStatus.SUCCESS && it.filePath.isNotBlank() },
                missingAudioCount = taskList.count { it.filePath.isBlank() },
            )

            ConfigPackageActionCard(
                canExport = currentConfig != null,
                manifestEnabled = manifestJson.isNotBlank(),
                showManifest = showManifestPreview,
                onExport = {
                    val config = currentConfig
                    if (config == null) {
                        Toast.makeText(context, "还没有当前配置", Toast.LENGTH_SHORT).show()
                        // This label returns only from the onExport lambda, so no coroutine is
                        // launched.
                        return@ConfigPackageActionCard
                    }

                    scope.launch {
                        // The exporter receives the taskList and modules values captured when the
                        // handler was built, so emissions during a running export do not change
                        // its input.
                        val result = ConfigPackageExporter.exportTextPackage(
                            context = context,
                            config = config,
                            ttsTasks = taskList,
                            directorTtsModules = modules,
                        )

                        // The exporter returns a Result. Success stores the package and uses its
                        // display text as the message; failure shows the exception message, or a
                        // fallback when it has none.
                        result
                            .onSuccess { pkg ->
                                exportedPackage = pkg
                                exportMessage = pkg.toDisplayText()
                                Toast.makeText(context, "配置包导出成功", Toast.LENGTH_SHORT).show()
                            }
                            .onFailure { error ->
                                exportMessage = error.message ?: "配置包导出失败"
                                Toast.makeText(context, "配置包导出失败", Toast.LENGTH_SHORT).show()
                            }
                    }
                },
                onCopyManifest = {
                    clipboardManager.setText(AnnotatedString(manifestJson))
                    Toast.makeText(context, "manifest.json 已复制", Toast.LENGTH_SHORT).show()
                },
                onToggleManifest = {
                    showManifestPreview = !showManifestPreview
                },
            )

            // exportMessage starts empty, so this box appears only after the first export attempt
            // finishes.
            if (exportMessage.isNotBlank()) {
                ConfigInfoBox(
                    title = "最近一次导出结果",
                    content = exportMessage,
                )
            }

            // The result card appears after the first successful export and copies that package's
            // filePath.
            exportedPackage?.let { pkg ->
                ConfigPackageResultCard(
                    exportedPackage = pkg,
                    onCopyPath = {
                        clipboardManager.setText(AnnotatedString(pkg.filePath))
                        Toast.makeText(context, "导出路径已复制", Toast.LENGTH_SHORT).show()
                    },
                )
            }

            // The preview shows at most 4000 characters, and the truncation note is added only
            // when the text is longer. A 4500-character manifest shows 4000 characters plus the
            // note; a manifest of exactly 4000 characters shows in full with no note.
            if (showManifestPreview && manifestJson.isNotBlank()) {
                ConfigInfoBox(
                    title = "manifest.json 预览",
                    content = manifestJson.take(4000) +
                        if (manifestJson.length > 4000) "\n\n……内容较长，已截断预览。" else "",
                )
            }

            ConfigPackageFileListCard()
        }
    }
}

/**
 * Joins the name, room and four counts into one multi-line text. A blank name or room is replaced
 * with a placeholder, so the card never shows an empty value.
 */
@Composable
private fun ConfigPackageOverviewCard(
    configName: String,
    roomName: String,
    moduleCount: Int,
    taskCount: Int,
    readyAudioCount: Int,
    missingAudioCount: Int,
) {
    ConfigSectionCard(
        title = "当前配置包状态",
        subtitle = "导出给直播系统、播放端或后端使用。",
    ) {
        ConfigInfoBox(
            title = "配置概览",
            content = buildString {
                append("配置名称：${configName.ifBlank { "未命名配置" }}\n")
                append("直播间：${roomName.ifBlank { "未填写" }}\n")
                append("导播模块：$moduleCount 个\n")
                append("音频任务：$taskCount 条\n")
                append("已就绪音频：$readyAudioCount 条\n")
                append("缺失音频：$missingAudioCount 条")
            },
        )
    }
}

/**
 * The export button is gated by canExport, and both manifest buttons by manifestEnabled; the
 * toggle's label flips with showManifest so that it names the action a click will take.
 */
@Composable
private fun ConfigPackageActionCard(
    canExport: Boolean,
    onExport: () -> Unit,
    onCopyManifest: () -> Unit,
    onToggleManifest: () -> Unit,
    manifestEnabled: Boolean,
    showManifest: Boolean,
) {
    ConfigSectionCard(
        title = "导出操作",
        subtitle = "当前导出 ZIP 包，包含 manifest、导播模块、关键词回复、音频清单和可读取的本地音频文件。",
    ) {
        Button(
            onClick = onExport,
            modifier = Modifier.fillMaxWidth(),
            enabled = canExport,
        ) {
            Text("导出配置包")
        }

        OutlinedButton(
            onClick = onCopyManifest,
            modifier = Modifier.fillMaxWidth(),
            enabled = manifestEnabled,
        ) {
            Text("复制 manifest JSON")
        }

        OutlinedButton(
            onClick = onToggleManifest,
            modifier = Modifier.fillMaxWidth(),
            enabled = manifestEnabled,
        ) {
            Text(if (showManifest) "隐藏 manifest.json 预览" else "查看 manifest.json 预览")
        }

        ConfigInfoBox(
            title = "导出说明",
            content = "如果音频文件路径是本地可读取文件，会一起打包到 audio 文件夹；如果音频还没生成，会先写进 audio_source_list.txt。",
        )
    }
}

/**
 * Titles the box with the package's fileName and shows toDisplayText, which is the same text the
 * screen puts in exportMessage on success.
 */
@Composable
private fun ConfigPackageResultCard(
    exportedPackage: ExportedConfigPackage,
    onCopyPath: () -> Unit,
) {
    ConfigSectionCard(
        title = "导出文件",
        subtitle = "配置包已生成到 APP 外部文档目录。",
    ) {
        ConfigInfoBox(
            title = exportedPackage.fileName,
            content = exportedPackage.toDisplayText(),
        )

        Button(
            onClick = onCopyPath,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("复制导出路径")
        }
    }
}

/**
 * Shows a fixed text listing; nothing here reads the exporter or the current data, so the list
 * does not change with what a given export actually writes.
 */
@Composable
private fun ConfigPackageFileListCard() {
    ConfigSectionCard(
        title = "配置包内容结构",
        subtitle = "导播运行系统按这个结构读取。",
    ) {
        ConfigInfoBox(
            title = "ZIP 根目录",
            content = """
                manifest.json
                room.json
                modules/keyword_modules.json
                keywords/keyword_rules.json
                audio/audio_source_list.txt
                audio/tts_manifest.json
                audio/<模块名称>.ogg
                quick_actions/quick_reply_rules.json
                quick_actions/like_actions.json
                quick_actions/gift_actions.json
                quick_actions/follow_actions.json
            """.trimIndent(),
        )
    }
}

/**
 * Lays out a bold title, the subtitle only when it is non-blank, a divider and then the caller's
 * content in a column spaced 8dp.
 */
@Composable
private fun ConfigSectionCard(
    title: String,
    subtitle: String = "",
    content: @Composable () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            if (subtitle.isNotBlank()) {
                Text(subtitle, style = MaterialTheme.typography.bodySmall)
            }
            Divider()
            content()
        }
    }
}

/**
 * Draws a card on the surfaceVariant color with a bold title above the body text. The content is
 * shown in full, so callers must shorten long text themselves, as the manifest preview does.
 */
@Composable
private fun ConfigInfoBox(
    title: String,
    content: String,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            Text(content, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
