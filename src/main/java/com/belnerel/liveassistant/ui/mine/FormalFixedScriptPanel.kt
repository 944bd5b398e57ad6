/*
 * Lets a user manage one config's fixed script items module by module: toggle and delete them, add
 * one or many, generate or preview server audio, and upload audio files. The panel holds all its
 * state in remembered MutableStates and passes them, along with busy, message and the refresh
 * counter, into suspend helpers launched in its coroutine scope. The refresh counter is a key of
 * the LaunchedEffect that fetches the config snapshot, so reload bumps it to fetch again, and
 * everything listed derives from that snapshot. While busy is true, every action button is
 * disabled.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.remote.BossBackendApi
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.FormalServerAudioCacheRepository
import com.belnerel.liveassistant.data.remote.dto.BossFormalConfigSnapshot
import com.belnerel.liveassistant.ui.common.queryAudioDisplayName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Asks the panel to read the config's script items again. */
internal fun reload(refresh: MutableIntState) {
    // refresh is a key of the panel's snapshot LaunchedEffect, so any change to its value restarts
    // the fetch.
    refresh.intValue += 1
}

/** The whole picked file, read off the main thread. */
internal suspend fun readAudioBytes(context: Context, uri: Uri): ByteArray = withContext(Dispatchers.IO) {
    // use closes the stream after reading, and a null stream from the resolver becomes an
    // IllegalStateException carrying 无法读取音频文件. The whole file is held in memory.
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("无法读取音频文件")
}

/**
 * A picked audio file is queued for the script item its name carries (e.g. "item-3.mp3" for item
 * "item-3") and the queue is uploaded at once.
 */
internal fun onFormalAudioPicked(
    scope: CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    batchUploads: androidx.compose.runtime.MutableState<List<PendingFormalAudioUpload>>,
    context: Context,
    backend: BossBackendApi,
    settings: BossBackendSettings,
    localCache: FormalServerAudioCacheRepository,
    configId: String,
    message: androidx.compose.runtime.MutableState<String>,
    refresh: MutableIntState,
    uri: Uri,
) {
    val fileName = queryAudioDisplayName(context, uri, uri.lastPathSegment.orEmpty())
    // The item id is the name before its last dot, so "a.b.mp3" gives "a.b", and a name without a
    // dot is kept whole. The pick is appended, so entries already in the queue stay.
    batchUploads.value = batchUploads.value + PendingFormalAudioUpload(uri, fileName, fileName.substringBeforeLast('.'))
    // Each pick launches its own upload coroutine, so a second pick made while one runs starts
    // another.
    scope.launch { batchUploadFormalAudios(busy, backend, settings, localCache, configId, batchUploads, context, message, refresh) }
}

/** 正式固定话术：一个配置某模块的话术条目与其服务器音频。 */
@Composable
fun FormalFixedScriptPanel(configId: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val backend = remember { BossBackendClient() }
    val localCache = remember { FormalServerAudioCacheRepository(context.applicationContext, backend) }
    // settings is a plain value read from the state during composition, so click lambdas capture
    // the settings of the composition that built them.
    val settings = remember { BossBackendSettingsStore(context.applicationContext) }.settingsFlow
        .collectAsState(initial = BossBackendSettings()).value
    val refresh = remember { mutableIntStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    // COLD is the module shown at first, and it is always offered as a chip even when there are no
    // COLD items.
    val moduleType = remember { mutableStateOf("COLD") }
    val newText = remember { mutableStateOf("") }
    val batchText = remember { mutableStateOf("") }
    val batchUploads = remember { mutableStateOf<List<PendingFormalAudioUpload>>(emptyList()) }
    // Holds selected item ids across modules, and switching module does not clear it.
    val selectedForGeneration = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Stays null until the first successful fetch. A later failed fetch keeps the last snapshot
    // and only sets message.
    val snapshot = remember { mutableStateOf<BossFormalConfigSnapshot?>(null) }
    // A cancelled pick returns a null Uri, which is ignored.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            FormalAudioPickLambda(scope, busy, batchUploads, context, backend, settings, localCache, configId, message, refresh)(uri)
        }
    }

    // Refetches when the config, refresh counter, backend URL or token changes, and a key change
    // while a fetch runs cancels that fetch.
    LaunchedEffect(configId, refresh.intValue, settings.baseUrl, settings.token) {
        // Nothing is fetched without a backend URL, but a blank token still fetches.
        if (settings.baseUrl.isBlank()) return@LaunchedEffect
        backend.formalDirectorConfigSnapshot(settings.baseUrl, settings.token, configId)
            .onSuccess { snapshot.value = it }
            .onFailure { message.value = it.message ?: "读取正式话术失败" }
    }

    val items = snapshot.value?.scriptItems.orEmpty()
    val moduleItems = items.filter { it.moduleType == moduleType.value }
    val assets = snapshot.value?.fixedAudioAssets.orEmpty()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("正式固定话术", style = MaterialTheme.typography.titleMedium)
        // The chips list COLD first, then each module type in order of first appearance: types
        // HOT, COLD, HOT give the chips COLD and HOT.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            (listOf("COLD") + items.map { it.moduleType }).distinct().forEach { type ->
                FilterChip(selected = moduleType.value == type, onClick = { moduleType.value = type }, label = { Text(type) })
            }
        }
        // Each item of the selected module gets a card. Its audio asset is the first one whose
        // scriptItemId matches, and the preview and delete-audio buttons appear only when such an
        // asset exists.
        moduleItems.forEach { item ->
            val asset = assets.firstOrNull { it.scriptItemId == item.scriptItemId }
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = item.scriptItemId in selectedForGeneration.value,
                            onCheckedChange = { on ->
                                selectedForGeneration.value =
                                    if (on) selectedForGeneration.value + item.scriptItemId else selectedForGeneration.value - item.scriptItemId
                            },
                        )
                        Text(item.text, modifier = Modifier.weight(1f))
                    }
                    Text("${if (item.enabled) "启用" else "停用"}｜音频：${item.audioStatus.ifBlank { "无" }}", style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Flips enabled and sends the item's text unchanged.
                        TextButton(enabled = !busy.value, onClick = {
                            scope.launch { updateScriptItemAndSync(backend, settings, item, item.text, !item.enabled, busy, localCache, configId, refresh, message) }
                        }) { Text(if (item.enabled) "停用" else "启用") }
                        // A missing backendDeviceId is sent as 0.
                        TextButton(enabled = !busy.value, onClick = {
                            scope.launch { generateFormalFixedAudio(backend, settings, item, settings.backendDeviceId ?: 0, busy, localCache, configId, refresh, message) }
                        }) { Text("生成音频") }
                        if (asset != null) {
                            TextButton(enabled = !busy.value, onClick = {
                                scope.launch { previewFormalFixedAudio(backend, settings, asset, busy, context, moduleType.value, configId, item, message) }
                            }) { Text("试听") }
                            TextButton(enabled = !busy.value, onClick = {
                                scope.launch { deleteFormalFixedAudio(backend, settings, item, busy, localCache, configId, refresh, message) }
                            }) { Text("删音频") }
                        }
                        TextButton(enabled = !busy.value, onClick = {
                            scope.launch { removeScriptItem(backend, settings, item, busy, localCache, configId, refresh, message) }
                        }) { Text("删除") }
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only ids of the current module are generated, because the filter against moduleItems
            // drops ids still selected in another module.
            OutlinedButton(
                enabled = !busy.value && selectedForGeneration.value.isNotEmpty(),
                onClick = {
                    val selected = moduleItems.filter { it.scriptItemId in selectedForGeneration.value }
                    scope.launch {
                        generateSelectedFormalAudios(backend, settings, selected, configId, moduleType.value, busy, localCache, selectedForGeneration, message, refresh)
                    }
                },
            ) { SelectedCountLabel(selectedForGeneration) }
            // An item with a blank audioId counts as missing audio, and the button stays disabled
            // when the module has none.
            OutlinedButton(
                enabled = !busy.value && moduleItems.any { it.audioId.isBlank() },
                onClick = {
                    val pending = moduleItems.filter { it.audioId.isBlank() }
                    scope.launch { generateFixedAudioAndSync(backend, settings, pending, configId, moduleType.value, busy, localCache, message, refresh) }
                },
            ) { Text("生成全部缺失音频") }
        }
        OutlinedTextField(
            value = newText.value,
            onValueChange = { newText.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("新话术") },
        )
        Button(
            enabled = !busy.value && newText.value.isNotBlank(),
            onClick = { scope.launch { addScriptItem(backend, settings, configId, moduleType.value, busy, newText, localCache, refresh, message) } },
        ) { Text("添加话术") }
        OutlinedTextField(
            value = batchText.value,
            onValueChange = { batchText.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("批量导入（每行一条）") },
            minLines = 3,
        )
        // Lines are trimmed and blank ones dropped, so "a", an empty line and " b " import as two
        // items, a and b.
        OutlinedButton(
            enabled = !busy.value && batchText.value.isNotBlank(),
            onClick = {
                val lines = batchText.value.lines().map { it.trim() }.filter { it.isNotBlank() }
                scope.launch { batchImportScriptItems(backend, settings, configId, moduleType.value, lines, busy, localCache, batchText, refresh, message) }
            },
        ) { Text("批量导入") }
        // The picker accepts any audio MIME type, and its result goes through the launcher
        // callback above.
        OutlinedButton(enabled = !busy.value, onClick = { picker.launch("audio/*") }) { Text("上传音频（文件名为话术编号）") }
        if (message.value.isNotBlank()) Text(message.value, style = MaterialTheme.typography.bodySmall)
    }
}
