package com.belnerel.liveassistant.ui.director

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.local.DirectorTtsModuleStore
import com.belnerel.liveassistant.data.local.ScriptEntryStore
import com.belnerel.liveassistant.data.local.SpeechPackStore
import com.belnerel.liveassistant.domain.model.SpeechPackLifecycle
import kotlinx.coroutines.launch
import com.belnerel.liveassistant.data.local.ColdPackSwitchService
import com.belnerel.liveassistant.domain.model.ScriptEntry
import com.belnerel.liveassistant.domain.model.ScriptEntryGenerationStatus
import com.belnerel.liveassistant.domain.model.SpeechPack
import java.io.File

// An entry needs audio unless it is READY and its file is readable and at least 512 bytes long.
internal fun entryNeedsAudio(entry: ScriptEntry): Boolean =
    entry.generationStatus != ScriptEntryGenerationStatus.READY ||
        entry.localAudioPath.isBlank() ||
        !runCatching {
            // A file check that throws counts as unusable audio rather than failing the caller.
            val f = File(entry.localAudioPath)
            f.isFile && f.canRead() && f.length() >= 512L
        }.getOrDefault(false)

/**
 * Unlike entryNeedsAudio, this ignores generation status and requires the entry to be enabled.
 */
internal fun isPlayableAudio(entry: ScriptEntry): Boolean =
    entry.enabled &&
        entry.localAudioPath.isNotBlank() &&
        runCatching {
            val f = File(entry.localAudioPath)
            f.isFile && f.canRead() && f.length() >= 512L
        }.getOrDefault(false)

internal suspend fun applyActivePack(
    context: Context,
    configId: String,
    feedback: MutableState<String>,
    pack: SpeechPack,
    packEntries: List<ScriptEntry>,
) {
    ColdPackSwitchService.switchColdPack(context.applicationContext, configId, pack.id)
        .onSuccess { result ->
            feedback.value = if (result.voiceSwitched) {
                "已应用话术包「${result.packName}」（${result.itemCount} 条），" +
                    "音色已同步切换为「${pack.voiceName.ifBlank { pack.voiceId }}」"
            } else {
                "已应用话术包「${result.packName}」（${result.itemCount} 条）。" +
                    "该包未绑定音色，沿用当前音色。"
            }
        }
        .onFailure { error ->
            feedback.value = error.message ?: "应用话术包失败"
        }
}

/**
 * 冷场话术包管理：AI 生成新包、导入文字、上传音频、切换并立即应用当前冷场话术包。
 */
@Composable
fun ColdSpeechPackManagerScreen(
    configId: String,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val entryStore = remember { ScriptEntryStore(context.applicationContext) }
    val packStore = remember { SpeechPackStore(context.applicationContext) }
    val moduleStore = remember { DirectorTtsModuleStore(context.applicationContext) }
    val entries = entryStore.entriesFlow.collectAsState(initial = emptyList())
    val allPacks by packStore.packsFlow.collectAsState(initial = emptyList())
    val modules by moduleStore.modulesFlow(configId).collectAsState(initial = emptyList())
    val feedback = remember { mutableStateOf("") }
    val switchingPackId = remember { mutableStateOf("") }

    val coldEntries = entries.value
        .filter { it.configId == configId && it.moduleType == "cold_scene" }
        .sortedBy { it.sortOrder }
    val coldPacks = allPacks.filter {
        it.configId == configId && it.lifecycle != SpeechPackLifecycle.RECYCLED &&
            ((it.moduleCounts["cold_scene"] ?: 0) > 0 || coldEntries.any { e -> e.packId == it.id })
    }
    // The active pack is the one whose entries fill the cold_scene module right now.
    val coldItemIds = modules.firstOrNull { it.moduleKey == "cold_scene" }?.items.orEmpty().map { it.id }.toSet()
    val activePack = coldPacks.firstOrNull { pack ->
        coldEntries.any { it.packId == pack.id && it.entryId in coldItemIds }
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
                    text = "冷场话术包",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(start = 16.dp),
                )
            }
            if (feedback.value.isNotBlank()) {
                Text(feedback.value, color = MaterialTheme.colorScheme.primary)
            }
            if (coldPacks.isEmpty()) {
                Text("当前方案还没有冷场话术包。")
            }
            coldPacks.forEach { pack ->
                val packEntries = coldEntries.filter { it.packId == pack.id }
                val isActive = pack.id == activePack?.id
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            "${if (isActive) "✓ 当前使用" else "备用话术包"}：${pack.packName}" +
                                "（音频 ${packEntries.count(::isPlayableAudio)}/${packEntries.size}）",
                            fontWeight = FontWeight.Medium,
                        )
                        OutlinedButton(
                            onClick = {
                                switchingPackId.value = pack.id
                                scope.launch {
                                    applyActivePack(context, configId, feedback, pack, packEntries)
                                    switchingPackId.value = ""
                                }
                            },
                            enabled = !isActive && switchingPackId.value.isEmpty() && packEntries.any(::isPlayableAudio),
                        ) {
                            Text(
                                when {
                                    isActive -> "当前使用"
                                    switchingPackId.value == pack.id -> "切换中…"
                                    else -> "切换此包"
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
