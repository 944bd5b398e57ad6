package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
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
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.local.ColdPackSwitchService
import com.belnerel.liveassistant.data.local.DirectorTtsModuleStore
import com.belnerel.liveassistant.data.local.ScriptEntryStore
import com.belnerel.liveassistant.data.local.SpeechPackModuleBindingPolicy
import com.belnerel.liveassistant.data.local.SpeechPackStore
import com.belnerel.liveassistant.domain.model.SpeechPack
import com.belnerel.liveassistant.domain.model.SpeechPackLifecycle
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 话术包中心：浏览当前方案的话术包，把一个包绑定到方案的播报模块，
 * 启用本地临时包，移入回收站或恢复。
 */
@Composable
fun SpeechPackCenterScreen(
    configId: String,
    focusedModuleKey: String,
    forceAi: Boolean,
    onBack: () -> Unit,
    onGoVoiceAssetSettings: () -> Unit,
    onGoQuickStartCenter: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val packStore = remember { SpeechPackStore(context.applicationContext) }
    val moduleStore = remember { DirectorTtsModuleStore(context.applicationContext) }
    val allPacks by packStore.packsFlow.collectAsState(initial = emptyList())
    val modules by moduleStore.modulesFlow(configId).collectAsState(initial = emptyList())
    val entries by remember { ScriptEntryStore(context.applicationContext).entriesFlow }.collectAsState(initial = emptyList())
    var status by remember { mutableStateOf("") }
    var showRecycled by remember { mutableStateOf(false) }

    // Only this config's packs; with a focused module, only packs that hold lines for it: script
    // entries of the pack (cold-scene packs) or the item counts the store keeps.
    val packs = allPacks
        .filter { it.configId == configId }
        .filter { pack ->
            focusedModuleKey.isBlank() || (pack.moduleCounts[focusedModuleKey] ?: 0) > 0 ||
                entries.any { it.packId == pack.id && it.moduleType == focusedModuleKey }
        }
    val livePacks = packs.filter { it.lifecycle != SpeechPackLifecycle.RECYCLED }
    val recycledPacks = packs.filter { it.lifecycle == SpeechPackLifecycle.RECYCLED }

    fun bindPack(pack: SpeechPack) {
        scope.launch {
            runCatching {
                if (pack.lifecycle == SpeechPackLifecycle.PENDING) {
                    packStore.activatePendingLocalTemporaryPack(pack.id)
                }
                // A cold-scene pack's lines are script entries: the switch service puts them into
                // the cold_scene module and makes the pack current.
                if (entries.any { it.packId == pack.id && it.moduleType == "cold_scene" }) {
                    return@runCatching ColdPackSwitchService.switchColdPack(context.applicationContext, configId, pack.id)
                        .getOrThrow().let { 1 }
                }
                val current = moduleStore.modulesFlow(configId).first()
                val bound = SpeechPackModuleBindingPolicy.bind(current, pack)
                moduleStore.saveModules(configId, bound)
                packStore.markPackUsed(pack.id)
                bound.count { it.boundSpeechPackId == pack.id }
            }.onSuccess { count ->
                status = if (count == 0) {
                    "“${pack.packName}”没有可绑定到当前模块的话术。"
                } else {
                    "已把“${pack.packName}”绑定到 $count 个模块。"
                }
            }.onFailure {
                status = it.message ?: "绑定话术包失败"
            }
        }
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedButton(onClick = onBack) { Text("返回") }
                Text(
                    text = "话术包中心",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(start = 16.dp),
                )
            }
            if (status.isNotBlank()) {
                Text(status, color = MaterialTheme.colorScheme.primary)
            }
            if (configId.isBlank()) {
                Text("请先选择一个直播方案。")
            }
            if (livePacks.isEmpty()) {
                Text("还没有话术包。可以去快速开始生成话术，或先设置音色资产。")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = onGoQuickStartCenter) { Text("去快速开始") }
                    OutlinedButton(onClick = onGoVoiceAssetSettings) { Text("设置音色") }
                }
            }
            livePacks.forEach { pack ->
                val boundModules = modules.filter { it.boundSpeechPackId == pack.id }
                // A pack's lines are its script entries where it has them (cold-scene packs), else the stored counts.
                val packEntries = entries.filter { it.packId == pack.id }
                val moduleCounts = if (packEntries.isEmpty()) pack.moduleCounts else packEntries.groupingBy { it.moduleType }.eachCount()
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(
                        modifier = Modifier.padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(pack.packName, fontWeight = FontWeight.Bold)
                        Text(
                            "共 ${if (packEntries.isEmpty()) pack.totalCount else packEntries.size} 条 · ${pack.cooldownStatusText}" +
                                if (pack.lifecycle == SpeechPackLifecycle.PENDING) " · 待启用" else "",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text(
                            moduleCounts.entries.joinToString("，") { "${it.key} ${it.value} 条" },
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        if (boundModules.isNotEmpty()) {
                            Text(
                                "已绑定：" + boundModules.joinToString("、") { it.moduleTitle.ifBlank { it.moduleKey } },
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.primary,
                            )
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(onClick = { bindPack(pack) }, enabled = configId.isNotBlank()) {
                                Text(if (boundModules.isEmpty()) "绑定到方案" else "重新绑定")
                            }
                            TextButton(onClick = {
                                scope.launch {
                                    packStore.deletePack(pack.id)
                                    status = "“${pack.packName}”已删除。"
                                }
                            }) { Text("删除") }
                        }
                    }
                }
            }
            if (recycledPacks.isNotEmpty()) {
                TextButton(onClick = { showRecycled = !showRecycled }) {
                    Text(if (showRecycled) "收起回收站" else "回收站（${recycledPacks.size}）")
                }
            }
            if (showRecycled) {
                recycledPacks.forEach { pack ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(pack.packName, modifier = Modifier.weight(1f))
                        TextButton(onClick = {
                            scope.launch {
                                packStore.restorePack(pack.id)
                                status = "“${pack.packName}”已恢复。"
                            }
                        }) { Text("恢复") }
                    }
                }
            }
        }
    }
}
