/*
 * Renders the director-configuration list: the active config in its own card, then saved history
 * entries that match a search box, or an info card when there are none to show. Two store flows
 * drive it, the history list and the current config; both are collected as Compose state, so each
 * write a button makes through the stores comes back as a recomposition rather than a local
 * update. Saving, copying and deleting each run in a coroutine on the screen's scope and end with
 * a toast. Restoring a history entry hands it to switchToDirectorConfig.
 * buildDirectorConfigFromHistoryItem turns a history entry back into a DirectorConfig by reparsing
 * its stored JSON.
 */
package com.belnerel.liveassistant.ui.director

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.belnerel.liveassistant.data.local.ApiModeSettingsStore
import com.belnerel.liveassistant.data.local.DirectorConfigStore
import com.belnerel.liveassistant.data.local.DirectorTtsModuleStore
import com.belnerel.liveassistant.data.local.GeneratedConfigHistoryItem
import com.belnerel.liveassistant.data.local.GeneratedConfigHistoryStore
import com.belnerel.liveassistant.data.local.TtsAudioTaskStore
import com.belnerel.liveassistant.domain.model.ApiModeSettings
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.parser.DirectorConfigParser

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Entry screen for director configs; onNewConfig defaults to a no-op, so the "new" button does
 * nothing unless a caller supplies a handler.
 */
@Composable
fun DirectorConfigListScreen(
    onOpenDirectorConfigCenter: () -> Unit,
    onNewConfig: () -> Unit = {}
) {
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when the screen leaves the composition, so
    // a save still in flight at that point may never reach its toast.
    val scope = rememberCoroutineScope()
    // Each store is built once per entry into the composition and reused across recompositions
    // instead of being recreated on every frame.
    val historyStore = remember { GeneratedConfigHistoryStore(context) }
    val configStore = remember { DirectorConfigStore(context) }
    val ttsModuleStore = remember { DirectorTtsModuleStore(context) }
    val ttsAudioTaskStore = remember { TtsAudioTaskStore(context) }
    val apiModeSettingsStore = remember { ApiModeSettingsStore(context) }

    // Until the first emission arrives, history is empty and the current config is null, so the
    // empty-state card can appear briefly on open.
    val history by historyStore.historyFlow.collectAsState(initial = emptyList())
    val currentConfig by configStore.currentConfigFlow.collectAsState(initial = null)
    // Kept as a State holder without delegation; the holder itself, not a snapshot of its value,
    // is what gets passed to switchToDirectorConfig.
    val apiModeSettings = apiModeSettingsStore.settingsFlow.collectAsState(initial = ApiModeSettings())
    val draftConfigSearchText = remember { mutableStateOf("") }

    // Trimming first means a query of only spaces counts as blank and lists every entry.
    val normalizedSearchText = draftConfigSearchText.value.trim()
    // Case-insensitive substring match on any of three fields; for example, the query " abc "
    // becomes "abc" and matches a room named "ABC Live".
    val filteredConfigHistory = history.filter { item ->
        normalizedSearchText.isBlank() ||
            item.configName.contains(normalizedSearchText, ignoreCase = true) ||
            item.roomName.contains(normalizedSearchText, ignoreCase = true) ||
            item.liveTypeText.contains(normalizedSearchText, ignoreCase = true)
    }
    // Drops the history entry whose id matches the active config, so that config appears only in
    // the current card and not also in this list.
    val otherConfigHistory = filteredConfigHistory.filterNot { item ->
        item.id == currentConfig?.id
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("导播配置", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = onNewConfig,
                modifier = Modifier.weight(1f),
                content = { Text("新建配置") }
            )
            // Snapshots the active config into history as a new entry, leaving the current config
            // itself unchanged.
            OutlinedButton(
                onClick = {
                    val config = currentConfig ?: return@OutlinedButton
                    val now = System.currentTimeMillis()
                    scope.launch {
                        // Unlike the copy actions, the name goes through ensureSpecificConfigName,
                        // which trims it, and no copy suffix is added.
                        val item = GeneratedConfigHistoryItem(
                            id = now.toString(),
                            configName = ensureSpecificConfigName(
                                source = config.configName,
                                fallback = "未命名配置"
                            ),
                            roomName = config.roomName.ifBlank { "未命名直播间" },
                            liveTypeText = config.liveTypeText,
                            generatedAt = now,
                            rawJson = config.rawJson
                        )
                        // Adding to history changes historyFlow, which recomposes this screen and
                        // makes the new entry appear in the list.
                        historyStore.addHistoryItem(item)
                        Toast.makeText(context, "已保存到配置历史", Toast.LENGTH_SHORT).show()
                    }
                },
                enabled = currentConfig != null,
                modifier = Modifier.weight(1f),
                content = { Text("保存当前配置") }
            )
        }

        OutlinedTextField(
            value = draftConfigSearchText.value,
            onValueChange = { draftConfigSearchText.value = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text("搜索配置名、直播间或类型") }
        )

        // 当前使用配置
        val config = currentConfig
        // Copied into a local val so the smart cast to non-null holds inside the callbacks below.
        if (config != null) {
            Text("当前配置", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // The copy callback builds its entry right away but writes it inside the coroutine;
            // the name is not trimmed, and a blank one becomes the fallback plus the copy suffix.
            CurrentDirectorConfigCard(
                config = config,
                onManage = onOpenDirectorConfigCenter,
                onCopy = {
                    val now = System.currentTimeMillis()
                    val copyHistoryItem = GeneratedConfigHistoryItem(
                        id = now.toString(),
                        configName = "${config.configName.ifBlank { "未命名配置" }}（复制）",
                        roomName = config.roomName.ifBlank { "未命名直播间" },
                        liveTypeText = config.liveTypeText,
                        generatedAt = now,
                        rawJson = config.rawJson
                    )
                    scope.launch {
                        historyStore.addHistoryItem(copyHistoryItem)
                        Toast.makeText(context, "已复制并保存到配置历史", Toast.LENGTH_SHORT).show()
                    }
                },
                onDelete = {
                    scope.launch {
                        // Clears only the active config; history entries, including one with the
                        // same id, stay, and that entry reappears under the other-configs list
                        // once currentConfig turns null.
                        configStore.clearCurrentConfig()
                        Toast.makeText(context, "已删除当前配置", Toast.LENGTH_SHORT).show()
                    }
                }
            )
        }

        // 其他导播配置
        if (otherConfigHistory.isNotEmpty()) {
            // Shown whenever at least one history entry survives both the search filter and the
            // exclusion of the active config.
            Text("其他导播配置", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            otherConfigHistory.forEach { item ->
                HistoryDirectorConfigCard(
                    item = item,
                    onRestore = {
                        scope.launch {
                            // Runs inside the coroutine, so switchToDirectorConfig may suspend
                            // while it works with the config store and the two TTS stores.
                            switchToDirectorConfig(
                                item = item,
                                configStore = configStore,
                                ttsModuleStore = ttsModuleStore,
                                ttsAudioTaskStore = ttsAudioTaskStore,
                                context = context,
                                onOpenDirectorConfigCenter = onOpenDirectorConfigCenter,
                                apiModeSettings = apiModeSettings
                            )
                        }
                    },
                    onCopy = {
                        val now = System.currentTimeMillis()
                        val copyHistoryItem = GeneratedConfigHistoryItem(
                            id = now.toString(),
                            configName = "${item.configName.ifBlank { "未命名配置" }}（复制）",
                            roomName = item.roomName.ifBlank { "未命名直播间" },
                            liveTypeText = item.liveTypeText,
                            generatedAt = now,
                            rawJson = item.rawJson
                        )
                        scope.launch {
                            // The copy keeps rawJson unchanged, so restoring it later yields the
                            // same rules as the source entry under a new id and name.
                            historyStore.addHistoryItem(copyHistoryItem)
                            Toast.makeText(context, "已复制并保存到配置历史", Toast.LENGTH_SHORT).show()
                        }
                    },
                    onDelete = {
                        scope.launch {
                            // Deletes by id; entries are removed from the list only when
                            // historyFlow emits the shorter list.
                            historyStore.deleteHistoryItem(item.id)
                            Toast.makeText(context, "已删除配置", Toast.LENGTH_SHORT).show()
                        }
                    }
                )
            }
        } else {
            // 空状态提示
            DirectorListInfoCard(
                title = if (currentConfig == null) "还没有导播配置" else "还没有其他导播配置",
                content = if (currentConfig == null) {
                    "请到“我的 → 客户资料与模板”生成第一套导播配置。"
                } else {
                    "可以为另一个抖音号、直播间或产品新建独立配置，不需要新增设备。"
                }
            )
        }
    }
}

/**
 * Card for the active config; the menu holds only copy and delete, and the full-width button opens
 * the config center through onManage.
 */
@Composable
private fun CurrentDirectorConfigCard(
    config: DirectorConfig,
    onManage: () -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit
) {
    // Menu visibility belongs to this card alone and is not kept when the card leaves the
    // composition.
    var expanded by remember { mutableStateOf(false) }
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer
        )
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    modifier = Modifier.weight(1f)
                ) {
                    Text(
                        text = config.configName.ifBlank { "未命名配置" },
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Joins type and time with " · "; a blank type shows a placeholder, and the
                    // time shown is updatedAt, not a creation time.
                    Text(
                        text = listOf(
                            config.liveTypeText.ifBlank { "类型未填写" },
                            "更新于 ${formatDirectorListTime(config.updatedAt)}"
                        ).joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Box {
                    TextButton(
                        onClick = { expanded = true },
                        content = { Text("更多") }
                    )
                    DropdownMenu(
                        expanded = expanded,
                        onDismissRequest = { expanded = false }
                    ) {
                        DropdownMenuItem(
                            text = { Text("复制") },
                            onClick = {
                                expanded = false
                                onCopy()
                            }
                        )
                        DropdownMenuItem(
                            text = { Text("删除") },
                            onClick = {
                                expanded = false
                                onDelete()
                            }
                        )
                    }
                }
            }
            Text(
                text = config.roomName.ifBlank { "直播间未填写" },
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Button(
                onClick = onManage,
                modifier = Modifier.fillMaxWidth(),
                content = { Text("导播配置中心") }
            )
        }
    }
}

/**
 * Card for a stored history entry; it matches the current-config card, except that the main button
 * calls onRestore and the time shown is generatedAt.
 */
@Composable
private fun HistoryDirectorConfigCard(
    item: GeneratedConfigHistoryItem,
    onRestore: () -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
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
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    modifier = Modifier.weight(1f)
                ) {
                    Text(
                        text = item.configName.ifBlank { "未命名配置" },
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    // generatedAt is shown without the update prefix that the current card uses,
                    // since a history entry only has a generation time.
                    Text(
                        text = listOf(
                            item.liveTypeText.ifBlank { "类型未填写" },
                            formatDirectorListTime(item.generatedAt)
                        ).joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Box {
                    TextButton(
                        onClick = { expanded = true },
                        content = { Text("更多") }
                    )
                    DropdownMenu(
                        expanded = expanded,
                        onDismissRequest = { expanded = false }
                    ) {
                        DropdownMenuItem(
                            text = { Text("复制") },
                            onClick = {
                                expanded = false
                                onCopy()
                            }
                        )
                        DropdownMenuItem(
                            text = { Text("删除") },
                            onClick = {
                                expanded = false
                                onDelete()
                            }
                        )
                    }
                }
            }
            Text(
                text = item.roomName.ifBlank { "直播间未填写" },
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Calls onRestore, which on this screen launches the switch to this entry.
            Button(
                onClick = onRestore,
                modifier = Modifier.fillMaxWidth(),
                content = { Text("用于当前导播") }
            )
        }
    }
}

/**
 * Plain titled card used as the empty-state message; the divider separates the title from the
 * explanatory text.
 */
@Composable
private fun DirectorListInfoCard(
    title: String,
    content: String
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            HorizontalDivider()
            Text(content, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Returns null when the stored JSON fails to parse, so callers must handle a history entry that
 * cannot be restored.
 */
internal fun buildDirectorConfigFromHistoryItem(item: GeneratedConfigHistoryItem): DirectorConfig? {
    // Only the rule and text fields come from the parsed JSON; the id, names and type come from
    // the history entry, so a renamed copy keeps its new name.
    val parsed = DirectorConfigParser.parse(item.rawJson) ?: return null
    // Parser field names differ from DirectorConfig's in several places, for example baseInit
    // becomes baseInitRules and welcomeTemplates becomes welcomeTexts.
    return DirectorConfig(
        id = item.id,
        configName = item.configName,
        roomName = item.roomName,
        liveTypeText = item.liveTypeText,
        roleDescription = parsed.roleDescription,
        baseInitRules = parsed.baseInit,
        danmuRules = parsed.danmuRules,
        coldSceneTexts = parsed.coldSceneTexts,
        closingTexts = parsed.closingTexts,
        welcomeTexts = parsed.welcomeTemplates,
        likeTexts = parsed.likeTemplates,
        followTexts = parsed.followTemplates,
        statsTexts = parsed.statsTemplates,
        rawJson = item.rawJson,
        createdAt = item.generatedAt,
        updatedAt = System.currentTimeMillis()
    )
}

/**
 * Formats epoch milliseconds as month-day and hour:minute in the device's default locale and time
 * zone.
 */
private fun formatDirectorListTime(timeMillis: Long): String {
    // Zero or a negative value counts as unknown and is never formatted; for example, 0 gives
    // "未知".
    if (timeMillis <= 0L) return "未知"
    // A new formatter is created on every call, so no formatter instance is shared between
    // callers; any exception during formatting also yields "未知".
    return runCatching {
        SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(timeMillis))
    }.getOrDefault("未知")
}

/**
 * A blank or whitespace-only name falls back, so a saved history item always carries a name.
 */
private fun ensureSpecificConfigName(source: String, fallback: String): String =
    source.trim().ifBlank { fallback }
