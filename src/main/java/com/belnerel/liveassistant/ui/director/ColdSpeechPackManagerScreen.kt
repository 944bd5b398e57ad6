/*
 * Lets a user manage the cold-scene speech packs of one director config: generate a pack's lines
 * with AI, create and rename packs, import text, upload MP3/WAV files, fill in missing audio, move
 * packs to and from a recycle bin, and switch which pack is active. ColdSpeechPackManagerScreen
 * collects packs, script entries and TTS modules from their stores as Compose state. On every
 * recomposition it derives the cold-scene pack lists and the active pack from those values. It
 * hands MutableState holders to helper composables and suspend functions, which write their
 * results back, mostly into the shared feedback text. While the AI preview flag is set, the
 * preview content replaces the whole screen.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import com.belnerel.liveassistant.data.local.AutomationPlanStep
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.ClonedVoiceStore
import com.belnerel.liveassistant.data.local.ColdPackSwitchService
import com.belnerel.liveassistant.data.local.DirectorConfigCatalogStore
import com.belnerel.liveassistant.data.local.DirectorTtsModuleStore
import com.belnerel.liveassistant.data.local.PackSwitchIntentStore
import com.belnerel.liveassistant.data.local.PreviewRequestIdStore
import com.belnerel.liveassistant.data.local.ScriptEntryStore
import com.belnerel.liveassistant.data.local.SpeechPackStore
import com.belnerel.liveassistant.data.local.StaticScriptEntryGenerationRepository
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.PlatformColdSpeechPackLlmClient
import com.belnerel.liveassistant.data.remote.PlatformTtsPreviewClient
import com.belnerel.liveassistant.domain.model.AlibabaVoiceCatalog
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.ScriptEntry
import com.belnerel.liveassistant.domain.model.ScriptEntryContentType
import com.belnerel.liveassistant.domain.model.ScriptEntryGenerationStatus
import com.belnerel.liveassistant.domain.model.SpeechPack
import com.belnerel.liveassistant.domain.model.SpeechPackLifecycle
import com.belnerel.liveassistant.ui.common.TemporaryAudioPreviewPlayer
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// An entry needs audio unless it is READY and its file is readable and at least 512 bytes long.
internal fun entryNeedsAudio(entry: ScriptEntry): Boolean =
    entry.generationStatus != ScriptEntryGenerationStatus.READY ||
        entry.localAudioPath.isBlank() ||
        !runCatching {
            // The file check runs inside runCatching, so any exception from the file system, such
            // as a refused permission, counts as needing audio instead of crashing. 512 bytes is
            // the smallest size accepted, so a READY entry whose file is 300 bytes still needs
            // audio.
            val f = File(entry.localAudioPath)
            f.isFile && f.canRead() && f.length() >= 512L
        }.getOrDefault(false)

/**
 * Unlike entryNeedsAudio, ignores generationStatus and requires the entry to be enabled. A
 * disabled entry with a good file is not playable, while an enabled entry in any status whose file
 * is readable and at least 512 bytes is. The screen uses it to count a pack's ready lines and to
 * decide whether a pack may be switched to.
 */
internal fun isPlayableAudio(entry: ScriptEntry): Boolean =
    entry.enabled &&
        entry.localAudioPath.isNotBlank() &&
        runCatching {
            val f = File(entry.localAudioPath)
            f.isFile && f.canRead() && f.length() >= 512L
        }.getOrDefault(false)

// Tries generation up to 3 times, waiting 800 ms between failed attempts.
internal suspend fun retryGenerate(
    generator: StaticScriptEntryGenerationRepository,
    entry: ScriptEntry,
    voice: String? = null
): Result<ScriptEntry> {
    // Holds the most recent failure, so the caller sees the error of the last attempt, not the
    // first.
    var lastError: Throwable? = null
    // Attempts are numbered 0, 1 and 2, and a success on any of them returns at once. With three
    // failures the only waits are after attempt 0 and after attempt 1, so the caller waits about
    // 1.6 s plus the time of the three calls.
    repeat(3) { attempt ->
        val result = generator.generate(entry, voiceOverride = voice)
        if (result.isSuccess) return result
        lastError = result.exceptionOrNull()
        // No wait follows the final attempt, since nothing runs after it.
        if (attempt < 2) {
            delay(800L)
        }
    }
    return Result.failure(lastError ?: IllegalStateException("未执行"))
}

/**
 * Asks ColdPackSwitchService to make the pack the config's cold pack and turns the outcome into
 * the feedback text. The screen shows that text, and a change to it also triggers a fresh read of
 * the committed switch. The message says whether the voice was switched too, naming the pack's
 * voiceName or, when that is blank, its voiceId. A failure shows the error's message or a generic
 * text.
 */
internal suspend fun applyActivePack(
    context: Context,
    configId: String,
    feedback: MutableState<String>,
    pack: SpeechPack,
    packEntries: List<ScriptEntry>,
) {
    // The application context is passed, so the service gets a context that is not tied to the
    // screen's Activity.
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

/** 一条 AI 生成的冷场话术预览；确认前可编辑或删除。 */
data class AiPreviewTextItem(
    val id: String,
    val text: String,
)

/** 新包可选的音色：label 为「名称（说明）」。 */
data class PackVoiceOption(
    val id: String,
    val label: String,
)

/**
 * 冷场话术包管理：AI 生成新包、新建与导入文字、上传或生成音频、切换并立即应用当前冷场话术包。
 */
@Composable
fun ColdSpeechPackManagerScreen(
    configId: String,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    /**
     * Each store and client is created once per composition through remember and built on the
     * application context, so recomposition reuses the same instances.
     */
    val entryStore = remember { ScriptEntryStore(context.applicationContext) }
    val packStore = remember { SpeechPackStore(context.applicationContext) }
    val moduleStore = remember { DirectorTtsModuleStore(context.applicationContext) }
    val generator = remember { StaticScriptEntryGenerationRepository(context.applicationContext) }
    val coldPackLlm = remember { PlatformColdSpeechPackLlmClient() }
    val backendClient = remember { BossBackendClient() }
    val voicePreviewPlayer = remember { TemporaryAudioPreviewPlayer(context.applicationContext) }
    /**
     * Releases the preview player when the screen leaves the composition, so audio started by
     * previewVoice does not outlive the screen.
     */
    DisposableEffect(voicePreviewPlayer) { onDispose { voicePreviewPlayer.release() } }
    /**
     * Until the settings store emits, a default BossBackendSettings is used, so the baseUrl and
     * token checks below see those default values at first.
     */
    val backendSettings = remember { BossBackendSettingsStore(context.applicationContext).settingsFlow }
        .collectAsState(initial = BossBackendSettings())
    /**
     * config stays null until the catalog emits a record whose configId matches. onNameConfirmed
     * and the AI generate action receive this nullable value.
     */
    val config = remember { DirectorConfigCatalogStore(context.applicationContext).recordsFlow }
        .collectAsState(initial = emptyList()).value.firstOrNull { it.configId == configId }?.config
    /**
     * Kept as a State rather than delegated, because the generate action and deleteSpeechPack take
     * the State object itself.
     */
    val entries = entryStore.entriesFlow.collectAsState(initial = emptyList())
    val allPacks by packStore.packsFlow.collectAsState(initial = emptyList())
    /**
     * Keyed on configId, so the module flow is rebuilt only when the config changes, not on every
     * recomposition.
     */
    val modules by remember(configId) { moduleStore.modulesFlow(configId) }.collectAsState(initial = emptyList())

    val feedback = remember { mutableStateOf("") }
    val switchingPackId = remember { mutableStateOf("") }
    val packActionTarget = remember { mutableStateOf<SpeechPack?>(null) }
    val showRenamePack = remember { mutableStateOf(false) }
    val showDeletePack = remember { mutableStateOf(false) }
    val showNameDialog = remember { mutableStateOf(false) }
    val showImportDialog = remember { mutableStateOf(false) }
    val editingEntry = remember { mutableStateOf<ScriptEntry?>(null) }
    val pendingUploadUris = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val batchLabelInput = remember { mutableStateOf("") }
    /**
     * Pack id of the last switch recorded as COMMITTED for this config, or blank. It is used only
     * as the fallback when no pack's entries sit in the cold_scene module.
     */
    val committedPackId = remember { mutableStateOf("") }

    /**
     * While true, the AI preview replaces the whole manager UI. Each change also reruns the
     * balance query below.
     */
    val showAiPreview = remember { mutableStateOf(false) }
    val aiPreviewItems = remember { mutableStateOf<List<AiPreviewTextItem>>(emptyList()) }
    val aiGenerating = remember { mutableStateOf(false) }
    val aiAudioGenerating = remember { mutableStateOf(false) }
    val aiAudioProgress = remember { mutableStateOf(0) }
    val pendingAiPackName = remember { mutableStateOf("") }
    val aiPackVoiceId = remember { mutableStateOf("") }
    val aiPackVoiceName = remember { mutableStateOf("") }
    /**
     * Characters left for fixed TTS audio; null until a backend query succeeds.
     */
    val fixedTtsBalance = remember { mutableStateOf<Long?>(null) }
    /**
     * Index into aiPreviewItems of the line being edited in the preview, or null when no edit
     * dialog is open.
     */
    val aiEditingIndex = remember { mutableStateOf<Int?>(null) }
    /**
     * Starts at 20; the buttons below set it only to 10, 20 or 50. aiRewrite starts at 100 and is
     * set only to 50 or 100, shown as a percentage.
     */
    val aiCount = remember { mutableStateOf(20) }
    val aiRewrite = remember { mutableStateOf(100) }
    val newPackName = remember { mutableStateOf("") }
    /**
     * Starts true and becomes false as soon as the user types a name. It is handed to the voice
     * menu together with newPackName.
     */
    val nameAutoGenerated = remember { mutableStateOf(true) }
    val showPackVoiceMenu = remember { mutableStateOf(false) }
    val packVoiceOptions = remember { mutableStateOf<List<PackVoiceOption>>(emptyList()) }
    /**
     * Voice id currently being previewed. previewVoice treats a non-blank value as a lock and will
     * not start another preview.
     */
    val previewingVoiceId = remember { mutableStateOf("") }
    val voicePreviewError = remember { mutableStateOf("") }

    /**
     * GetMultipleContents delivers an empty list when the picker is cancelled, which leaves the
     * upload section below hidden.
     */
    val uploadLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        pendingUploadUris.value = uris
    }

    // Cloned voices first, then the platform's system voices.
    LaunchedEffect(Unit) {
        // Loaded once when the screen enters the composition, because the effect key Unit never
        // changes.
        packVoiceOptions.value =
            ClonedVoiceStore(context.applicationContext).list().map { PackVoiceOption(it.voiceId, "${it.displayName}（克隆音色）") } +
                AlibabaVoiceCatalog.realtimeSystemVoices.map { PackVoiceOption(it.id, "${it.name}（${it.description}）") }
    }
    // The fixed-audio balance is read each time a preview opens.
    LaunchedEffect(showAiPreview.value) {
        // Reads the settings at the moment the effect runs. If the backend is not configured, or
        // the query fails, fixedTtsBalance keeps its earlier value, which starts as null.
        val settings = backendSettings.value
        if (showAiPreview.value && settings.baseUrl.isNotBlank() && settings.token.isNotBlank()) {
            backendClient.queryEntitlement(settings.baseUrl, settings.token)
                .onSuccess { fixedTtsBalance.value = it.fixedTtsCharsBalance }
        }
    }
    // Re-read after every action message, so a committed switch shows at once.
    LaunchedEffect(configId, modules, feedback.value) {
        // Only a recorded intent whose state is exactly "COMMITTED" counts; any other state, or no
        // record, sets the id to blank. The effect is also keyed on modules, so a module change
        // after a switch re-reads it.
        committedPackId.value = PackSwitchIntentStore(context.applicationContext).load(configId)
            ?.takeIf { it.state == "COMMITTED" }?.packId.orEmpty()
    }

    /**
     * Recomputed on each recomposition from the latest flow values: this config's cold_scene
     * entries, in sortOrder.
     */
    val coldEntries = entries.value
        .filter { it.configId == configId && it.moduleType == "cold_scene" }
        .sortedBy { it.sortOrder }
    /**
     * A pack is listed if it belongs to this config and either counts a cold_scene module or owns
     * at least one cold entry. A newly created pack qualifies through its cold_scene count of 0.
     */
    val configPacks = allPacks.filter {
        it.configId == configId &&
            ("cold_scene" in it.moduleCounts.keys || coldEntries.any { e -> e.packId == it.id })
    }
    /**
     * RECYCLED packs appear only in the recycle-bin rows. Every other lifecycle, including DRAFT,
     * is listed as a normal pack.
     */
    val coldPacks = configPacks.filter { it.lifecycle != SpeechPackLifecycle.RECYCLED }
    val recycledPacks = configPacks.filter { it.lifecycle == SpeechPackLifecycle.RECYCLED }
    // The active pack is the one whose entries fill the cold_scene module, or else the last
    // committed switch (an empty pack fills nothing).
    val coldItemIds = modules.firstOrNull { it.moduleKey == "cold_scene" }?.items.orEmpty().map { it.id }.toSet()
    /**
     * Example: the module holds item e5, pack A owns e1 and pack B owns e5, so B is active even if
     * the committed id names A. If the module holds no entry of any listed pack, the pack whose id
     * equals committedPackId is used, or null if none matches.
     */
    val activePack = coldPacks.firstOrNull { pack -> coldEntries.any { it.packId == pack.id && it.entryId in coldItemIds } }
        ?: coldPacks.firstOrNull { it.id == committedPackId.value }
    /**
     * These active-pack entries are what the upload, import, rename, edit and fill-audio actions
     * receive.
     */
    val activeEntries = coldEntries.filter { it.packId == activePack?.id }

    /**
     * Nothing below this point is drawn while the preview is shown. The preview column and its
     * edit dialog are composed and the function returns early, so the manager's own dialogs cannot
     * appear during a preview.
     */
    if (showAiPreview.value) {
        ColdSpeechPackManagerColumnContent(
            showAiPreview, aiPreviewItems, aiAudioGenerating, pendingAiPackName, aiAudioProgress, scope, config,
            context, configId, aiPackVoiceId, aiPackVoiceName, entryStore, packStore, generator, feedback,
            fixedTtsBalance, aiEditingIndex,
        ).invoke()
        // A blank result from the dialog means cancel, and the line stays as it was. Otherwise
        // only the item at the edited index gets the new text and keeps its id.
        aiEditingIndex.value?.let { index ->
            ColdPackTextDialog("编辑话术", aiPreviewItems.value.getOrNull(index)?.text.orEmpty(), "话术内容") { value ->
                aiEditingIndex.value = null
                if (value.isNotBlank()) {
                    aiPreviewItems.value = aiPreviewItems.value.mapIndexed { i, item -> if (i == index) item.copy(text = value) else item }
                }
            }
        }
        return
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
            // feedback is the single message line for every action and stays until another action
            // overwrites it.
            if (feedback.value.isNotBlank()) {
                Text(feedback.value, color = MaterialTheme.colorScheme.primary)
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("AI 生成新包", fontWeight = FontWeight.Bold)
                    OutlinedTextField(
                        value = newPackName.value,
                        onValueChange = {
                            newPackName.value = it
                            nameAutoGenerated.value = false
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("新包名称") },
                        singleLine = true,
                    )
                    Box {
                        OutlinedButton(onClick = { showPackVoiceMenu.value = true }) {
                            // A blank voice name means no voice was picked, and the label says the
                            // config's voice is kept.
                            Text("音色：${aiPackVoiceName.value.ifBlank { "沿用方案音色" }}")
                        }
                        DropdownMenu(expanded = showPackVoiceMenu.value, onDismissRequest = { showPackVoiceMenu.value = false }) {
                            ColdSpeechPackVoiceMenuContent(
                                packVoiceOptions, nameAutoGenerated, newPackName, aiPackVoiceId, aiPackVoiceName,
                                showPackVoiceMenu, previewingVoiceId, backendSettings, voicePreviewError, scope, context,
                                voicePreviewPlayer,
                            )
                        }
                    }
                    if (voicePreviewError.value.isNotBlank()) {
                        Text(voicePreviewError.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("条数", style = MaterialTheme.typography.bodySmall)
                        // Brackets mark the current choice; for example, "[20]" is shown when
                        // aiCount is 20.
                        listOf(10, 20, 50).forEach { n ->
                            TextButton(onClick = { aiCount.value = n }) { Text(if (aiCount.value == n) "[$n]" else "$n") }
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("改写", style = MaterialTheme.typography.bodySmall)
                        listOf(50, 100).forEach { n ->
                            TextButton(onClick = { aiRewrite.value = n }) { Text(if (aiRewrite.value == n) "[$n%]" else "$n%") }
                        }
                    }
                    // aiGenerating is set before the coroutine starts and cleared after the action
                    // returns, which keeps the button disabled in between so a second tap cannot
                    // start a parallel generation. The pack name is trimmed once, when the button
                    // is tapped.
                    Button(
                        onClick = {
                            aiGenerating.value = true
                            scope.launch {
                                coldSpeechPackGenerateAction(
                                    config = config,
                                    count = aiCount.value,
                                    rewrite = aiRewrite.value,
                                    coldPackLlm = coldPackLlm,
                                    backendSettings = backendSettings,
                                    feedback = feedback,
                                    entries = entries,
                                    configId = configId,
                                    finalPackName = newPackName.value.trim(),
                                    pendingAiPackName = pendingAiPackName,
                                    aiPreviewItems = aiPreviewItems,
                                    showAiPreview = showAiPreview,
                                )
                                aiGenerating.value = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !aiGenerating.value,
                    ) { Text(if (aiGenerating.value) "AI 生成中…" else "AI 生成新包") }
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedButton(onClick = { showNameDialog.value = true }) { Text("新建话术包") }
                // Import and upload both act on the active pack, so they stay disabled until one
                // exists.
                OutlinedButton(onClick = { showImportDialog.value = true }, enabled = activePack != null) { Text("导入文字") }
                OutlinedButton(onClick = { uploadLauncher.launch("audio/*") }, enabled = activePack != null) { Text("上传音频") }
            }
            if (pendingUploadUris.value.isNotEmpty()) {
                Text("已选择 ${pendingUploadUris.value.size} 个音频，每行一个说明（可留空）：")
                OutlinedTextField(
                    value = batchLabelInput.value,
                    onValueChange = { batchLabelInput.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2,
                )
                // The active pack and its entries are taken at tap time. saveBatchUploads clears
                // the pending list itself once it finishes.
                Button(onClick = {
                    saveBatchUploads(
                        activePack, scope, pendingUploadUris, activeEntries, context, configId, entryStore, feedback,
                        batchLabelInput.value,
                    )
                }) { Text("保存上传") }
            }

            if (coldPacks.isEmpty()) {
                Text("当前方案还没有冷场话术包。")
            }
            coldPacks.forEach { pack ->
                val packEntries = coldEntries.filter { it.packId == pack.id }
                Card(modifier = Modifier.fillMaxWidth()) {
                    // Each card gets the number of playable entries and the total. A pack with
                    // entries can be switched to only if at least one of them plays, so a pack
                    // whose 5 entries all lack audio cannot be switched to.
                    ColdSpeechPackItemContent(
                        isActive = pack.id == activePack?.id,
                        isDraft = pack.lifecycle == SpeechPackLifecycle.DRAFT,
                        pack = pack,
                        ready = packEntries.count(::isPlayableAudio),
                        count = packEntries.size,
                        // An empty pack may be switched to, so that lines can then be imported into it.
                        packPlayable = packEntries.isEmpty() || packEntries.any(::isPlayableAudio),
                        switchingPackId = switchingPackId,
                        scope = scope,
                        entries = entries,
                        configId = configId,
                        context = context,
                        feedback = feedback,
                        packEntries = packEntries,
                        generator = generator,
                        entryStore = entryStore,
                        packStore = packStore,
                        packActionTarget = packActionTarget,
                        showRenamePack = showRenamePack,
                        showDeletePack = showDeletePack,
                    ).run { Content() }
                }
            }
            // Each recycled pack gets one row. Its restore button calls restorePackAndNotify, and
            // its permanent-delete button calls deleteSpeechPack with true. The confirm dialog
            // further down calls deleteSpeechPack with false, which its text describes as moving
            // the pack to the recycle bin.
            recycledPacks.forEach { pack ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("回收站：${pack.packName}", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = { scope.launch { restorePackAndNotify(packStore, pack, feedback) } }) { Text("恢复") }
                    TextButton(onClick = {
                        scope.launch {
                            deleteSpeechPack(true, coldPacks, pack, packStore, feedback, context, configId, entries, entryStore)
                        }
                    }) { Text("永久删除") }
                }
            }

            // The entry list and the fill-audio action appear only when an active pack exists. The
            // action runs in the screen scope with the entries as they were at tap time.
            if (activePack != null) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("当前包话术（${activeEntries.size} 条）", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    TextButton(onClick = {
                        scope.launch {
                            ColdSpeechPackGenerateAndApply(activeEntries, entryStore, configId, activePack, generator, context, feedback).invoke()
                        }
                    }) { Text("补全音频") }
                }
                // Each entry card gets its position, the whole active list and editingEntry; a
                // non-null editingEntry opens the edit dialog at the end of this function.
                activeEntries.forEachIndexed { index, entry ->
                    Card(modifier = Modifier.fillMaxWidth()) {
                        ColdSpeechPackEntryContent(
                            index, entry, context, scope, feedback, generator, configId, activePack, activeEntries,
                            editingEntry, entryStore,
                        )
                    }
                }
            }
        }
    }

    /**
     * Dialogs are composed after the Surface so they draw over it. Each one resets its own flag
     * before any asynchronous work starts.
     */
    if (showNameDialog.value) {
        ColdPackTextDialog("新建话术包", "", "话术包名称") { name ->
            onNameConfirmed(scope, showNameDialog, configId, config, packStore, feedback, name)
        }
    }
    /**
     * activePack is checked again because the pack can stop being active while the dialog is open.
     * In that case the dialog simply disappears.
     */
    if (showImportDialog.value && activePack != null) {
        ColdPackTextDialog("批量导入话术", "", "每行一条冷场话术") { text ->
            showImportDialog.value = false
            if (text.isNotBlank()) {
                scope.launch { importColdSpeechPack(text, entryStore, configId, activePack, generator, context, feedback) }
            }
        }
    }
    /**
     * Read once per recomposition, so both dialogs and the coroutines they launch act on the same
     * pack.
     */
    val target = packActionTarget.value
    if (showRenamePack.value && target != null) {
        ColdPackTextDialog("重命名话术包", target.packName, "话术包名称") { value ->
            showRenamePack.value = false
            if (value.isNotBlank()) {
                scope.launch { renameSpeechPack(target, value, packStore, activePack, activeEntries, context, configId, feedback) }
            }
        }
    }
    if (showDeletePack.value && target != null) {
        AlertDialog(
            onDismissRequest = { showDeletePack.value = false },
            title = { Text("删除话术包") },
            text = { Text("“${target.packName}”将移入回收站，话术与音频保留。") },
            confirmButton = {
                TextButton(onClick = {
                    showDeletePack.value = false
                    scope.launch {
                        deleteSpeechPack(false, coldPacks, target, packStore, feedback, context, configId, entries, entryStore)
                    }
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { showDeletePack.value = false }) { Text("取消") } },
        )
    }
    /**
     * Closing with blank text, whether by cancel or dismiss, clears editingEntry without saving. A
     * non-blank edit is passed along with the active pack and its entries to
     * updateColdSpeechEntry.
     */
    editingEntry.value?.let { entry ->
        ColdPackTextDialog("编辑话术", entry.textContent, "话术内容") { value ->
            editingEntry.value = null
            if (value.isNotBlank()) {
                scope.launch {
                    updateColdSpeechEntry(entry, value, entryStore, activePack, activeEntries, generator, context, configId, feedback)
                }
            }
        }
    }
}

// Saves a batch of uploaded audio files as script entries of the pack, then
// updates the feedback text and clears the pending upload list.
internal fun saveBatchUploads(
    pack: SpeechPack?,
    scope: CoroutineScope,
    pendingUploadUris: MutableState<List<Uri>>,
    entries: List<ScriptEntry>,
    context: Context,
    configId: String,
    entryStore: ScriptEntryStore,
    feedback: MutableState<String>,
    batchLabelInput: String,
) {
    // Nothing happens without a target pack or with no picked files, and in both cases the pending
    // list is left as it is.
    val targetPack = pack ?: return
    val uris = uriListValue69(pendingUploadUris)
    if (uris.isEmpty()) return
    // Splits on "\n" only, so line i labels file i; the trim below also removes a trailing "\r".
    val labels = batchLabelInput.split("\n")
    // Files are processed one after another inside a single coroutine, so the running total and
    // the counters are never touched concurrently.
    scope.launch {
        // The limits are 20 MB per file and 200 MB for the whole batch.
        val maxAudioBytes = 20 * 1024 * 1024L
        val maxBatchBytes = 200 * 1024 * 1024L
        var totalBatchBytes = 0L
        var successCount = 0
        val createdEntries = mutableListOf<ScriptEntry>()
        uris.forEachIndexed { index, uri ->
            // Lines without a label fall back to a timestamp, or to a numbered name if formatting fails
            val label = labels.getOrNull(index)?.trim().orEmpty().ifBlank {
                try {
                    SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
                } catch (e: Exception) {
                    "音频 ${index + 1}"
                }
            }
            runCatching {
                // The check assumes the next file could be the full 20 MB, so a file is refused
                // once more than 180 MB has been saved. For example, after 185 MB every later file
                // fails, even a 1 MB one. A failure is logged for that file only and the loop goes
                // on.
                if (totalBatchBytes + maxAudioBytes > maxBatchBytes) error("批量上传总大小超过 200MB 上限")
                // Reading runs on the IO dispatcher. A null covers both a file over 20 MB and a
                // stream that could not be opened; exceptions thrown while reading are caught by
                // runCatching.
                val bytes = withContext(Dispatchers.IO) { readBoundedAudioBytes(context, uri, maxAudioBytes) } ?: error("音频超过 20MB 或读取失败")
                // The format comes from the bytes themselves, so a file with an audio name but
                // other content is refused.
                val mime = audioMimeOf(bytes) ?: error("仅支持 MP3/WAV 音频文件")
                // Anything that is not WAV was identified as MPEG, so it is stored with an .mp3
                // extension.
                val extension = if (mime == "audio/wav") ".wav" else ".mp3"
                val outputFile = withContext(Dispatchers.IO) {
                    // Files go to a per-pack folder under the app's private files directory. Each
                    // gets a random UUID name, so repeated uploads of the same file do not
                    // overwrite each other.
                    val outputDir = File(context.filesDir, "cold_speech_pack_audio/${targetPack.id}").apply { mkdirs() }
                    File(outputDir, "${UUID.randomUUID()}$extension").apply { writeBytes(bytes) }
                }
                // Only the bytes of files that were actually written count toward the batch total.
                totalBatchBytes += bytes.size.toLong()
                // sortOrder continues after the existing entries: if the highest is 7, the new
                // files get 8, 9 and so on, and with no existing entries they start at 0. The
                // entry is READY immediately, because the uploaded file is its audio.
                val entry = ScriptEntry(
                    entryId = UUID.randomUUID().toString(),
                    configId = configId,
                    moduleType = "cold_scene",
                    packId = targetPack.id,
                    contentType = ScriptEntryContentType.AUDIO_FILE,
                    textContent = label,
                    localAudioPath = outputFile.absolutePath,
                    enabled = true,
                    sortOrder = entries.maxOfOrNull { it.sortOrder }?.plus(1)?.plus(createdEntries.size) ?: createdEntries.size,
                    createdBy = "CUSTOMER_AUDIO_UPLOAD",
                    generationStatus = ScriptEntryGenerationStatus.READY,
                )
                // The entry joins createdEntries only after the store save succeeds, so
                // createdEntries.size always equals successCount.
                entryStore.save(entry)
                createdEntries += entry
            }.onSuccess { successCount += 1 }.onFailure { error ->
                Log.e("ColdSpeechPack", "批量音频上传失败 index=$index uri=$uri", error)
            }
        }
        // The pack is applied again only if something was added. The feedback that applyActivePack
        // writes is then overwritten by the summary on the next line.
        if (createdEntries.isNotEmpty()) applyActivePack(context, configId, feedback, targetPack, entries + createdEntries)
        // Example: 5 files with 2 failures report 3 added and 2 failed; with no failures only the
        // added count is shown.
        setHintState(feedback, "已添加 ${successCount} 个音频${if (successCount < uris.size) "，失败 ${uris.size - successCount} 个（格式/大小不符或读取失败）" else ""}。")
        // Clearing the list hides the upload section; the label text is not cleared here.
        setUriList(pendingUploadUris, emptyList())
    }
}

// 新建语音包名称确认：关闭对话框，名称非空时异步创建
private fun onNameConfirmed(
    scope: kotlinx.coroutines.CoroutineScope,
    showNameDialog: MutableState<Boolean>,
    configId: String,
    config: DirectorConfig?,
    packStore: SpeechPackStore,
    generationMessage: MutableState<String>,
    name: String,
) {
    // The dialog closes first, so a cancel and a blank name both end here without creating
    // anything.
    showNameDialog.value = false
    if (name.isBlank()) return
    scope.launch {
        // Save errors are caught and reported in the feedback line instead of failing the
        // coroutine.
        try {
            // The cold_scene count of 0 marks the new pack as a cold-scene pack before it has entries.
            val pack = SpeechPack(
                id = UUID.randomUUID().toString(),
                configId = configId,
                configName = config?.configName.orEmpty(),
                packName = name.trim(),
                moduleCounts = mapOf("cold_scene" to 0),
            )
            packStore.savePack(pack)
            generationMessage.value = "${pack.packName} 已创建"
        } catch (e: Exception) {
            generationMessage.value = "创建失败：${e.message ?: "未知错误"}"
        }
    }
}

private fun fmtHour(h: Double): String = if (kotlin.math.abs(h - kotlin.math.round(h)) < 1e-6) kotlin.math.round(h).toLong().toString() else h.toString()

// 读取音频字节，超过 maxBytes 时返回 null
private fun readBoundedAudioBytes(
    context: Context,
    uri: Uri,
    maxBytes: Long,
): ByteArray? =
    context.contentResolver.openInputStream(uri)?.use { input ->
        val output = ByteArrayOutputStream()
        // Reads in 64 KB chunks. A null from openInputStream makes the whole function return null.
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            total += read
            // The limit is checked before the chunk is written, so the output never holds more
            // than maxBytes. A file of exactly maxBytes is accepted, while one byte more returns
            // null. Returning from inside use still closes the stream.
            if (total > maxBytes) return null
            output.write(buffer, 0, read)
        }
        output.toByteArray()
    }

// 按文件头识别 WAV / MP3
private fun audioMimeOf(bytes: ByteArray): String? {
    // With fewer than 12 bytes the WAV check could not read offsets 8 to 11, so short input is
    // refused for both formats.
    if (bytes.size < 12) return null
    return when {
        // A RIFF container whose form type is WAVE: "RIFF" at offsets 0 to 3 and "WAVE" at 8 to
        // 11. Bytes 4 to 7 hold the chunk size and are not checked.
        bytes[0] == 'R'.code.toByte() && bytes[1] == 'I'.code.toByte() &&
            bytes[2] == 'F'.code.toByte() && bytes[3] == 'F'.code.toByte() &&
            bytes[8] == 'W'.code.toByte() && bytes[9] == 'A'.code.toByte() &&
            bytes[10] == 'V'.code.toByte() && bytes[11] == 'E'.code.toByte() ->
            "audio/wav"
        // An ID3 tag at the start marks an MP3 that carries metadata.
        bytes[0] == 'I'.code.toByte() && bytes[1] == 'D'.code.toByte() &&
            bytes[2] == '3'.code.toByte() -> "audio/mpeg"
        // Otherwise an MPEG frame sync is required: 0xFF followed by a byte whose top three bits
        // are all set, together the 11 sync bits.
        bytes[0] == 0xFF.toByte() && (bytes[1].toInt() and 0xE0) == 0xE0 -> "audio/mpeg"
        else -> null
    }
}

/** 台词的生成状态展示文案。 */
internal fun ScriptEntry.generationStatusText(): String =
    when (generationStatus) {
        // RESERVED and GENERATING share one label. The READY label reports a missing file, which
        // matches entryNeedsAudio: a READY entry needs audio only when its file is absent,
        // unreadable or under 512 bytes. Because the when covers every status, adding a status
        // requires adding a label here.
        ScriptEntryGenerationStatus.DRAFT -> "待生成"
        ScriptEntryGenerationStatus.RESERVED, ScriptEntryGenerationStatus.GENERATING -> "生成中"
        ScriptEntryGenerationStatus.READY -> "音频文件缺失"
        ScriptEntryGenerationStatus.FAILED -> "生成失败"
    }

/**
 * Text dialog shared by create, import, rename and edit. Dismissing and Cancel both call onConfirm
 * with an empty string, which is why every caller treats a blank result as a cancel. Confirm sends
 * the trimmed text and stays disabled while that is blank. A title containing the batch word gets
 * five input lines instead of two.
 */
@Composable
private fun ColdPackTextDialog(
    title: String,
    initial: String,
    hint: String,
    onConfirm: (String) -> Unit,
) {
    // Keyed on title and initial, so reopening the dialog for another pack or entry starts from
    // that item's text, not from earlier input.
    val text = remember(title, initial) { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = { onConfirm("") },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = text.value,
                onValueChange = { text.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(hint) },
                minLines = if (title.contains("批量")) 5 else 2,
            )
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(text.value.trim()) },
                enabled = text.value.trim().isNotBlank(),
            ) { Text("确定") }
        },
        dismissButton = {
            TextButton(onClick = { onConfirm("") }) { Text("取消") }
        },
    )
}

/**
 * Every setter and reader from here on only assigns or returns state.value. Calling one has the
 * same recomposition effect as using the state directly.
 */
internal fun setNameState(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Used by saveBatchUploads to empty the pending URI list once a batch ends.
 */
private fun setUriList(state: MutableState<List<Uri>>, list: List<Uri>) {
    state.value = list
}

private fun setTitleState(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setScriptEntryState(state: MutableState<ScriptEntry>, entry: ScriptEntry) {
    state.value = entry
}

internal fun setSpeechPackState(state: MutableState<SpeechPack>, pack: SpeechPack) {
    state.value = pack
}

internal fun setPreviewItems(state: MutableState<List<AiPreviewTextItem>>, list: List<AiPreviewTextItem>) {
    state.value = list
}

/**
 * Sets the shared feedback line; saveBatchUploads uses it for its final summary.
 */
internal fun setHintState(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setIntState(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun setLongState(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun setPlanSteps(state: MutableState<List<AutomationPlanStep>>, list: List<AutomationPlanStep>) {
    state.value = list
}

private fun setValueState(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setStringList(state: MutableState<List<String>>, list: List<String>) {
    state.value = list
}

private fun setDialogText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun textValue24(state: MutableState<String>) = state.value

private fun flagValue27(state: MutableState<Boolean>) = state.value

private fun setFlagValue28(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun flagValue30(state: MutableState<Boolean>) = state.value

internal fun setFlagValue31(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun textValue33(state: MutableState<String>) = state.value

internal fun flagValue36(state: MutableState<Boolean>) = state.value

internal fun setFlagValue37(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun textValue39(state: MutableState<String>) = state.value

private fun textValue42(state: MutableState<String>) = state.value

internal fun textValue45(state: MutableState<String>) = state.value

internal fun textValue48(state: MutableState<String>) = state.value

private fun flagValue51(state: MutableState<Boolean>) = state.value

internal fun setFlagValue52(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

internal fun voiceOptionsValue54(state: MutableState<List<PackVoiceOption>>) = state.value

internal fun previewingVoiceIdValue57(state: MutableState<String>) = state.value

private fun voicePreviewErrorValue60(state: MutableState<String>) = state.value

internal fun textValue63(state: MutableState<String>) = state.value

private fun flagValue66(state: MutableState<Boolean>) = state.value

private fun setFlagValue67(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

/**
 * Read by saveBatchUploads to take the picked URIs at the moment it is called.
 */
private fun uriListValue69(state: MutableState<List<Uri>>) = state.value

private fun flagValue72(state: MutableState<Boolean>) = state.value

private fun setFlagValue73(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun textValue75(state: MutableState<String>) = state.value

private fun scriptEntryValue78(state: MutableState<ScriptEntry?>): ScriptEntry? = state.value

private fun flagValue81(state: MutableState<Boolean>) = state.value

internal fun setFlagValue82(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun flagValue84(state: MutableState<Boolean>) = state.value

internal fun setFlagValue85(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun speechPackValue87(state: MutableState<SpeechPack?>): SpeechPack? = state.value

private fun flagValue90(state: MutableState<Boolean>) = state.value

internal fun setFlagValue91(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

internal fun previewTextItemsValue93(state: MutableState<List<AiPreviewTextItem>>) = state.value

internal fun textValue96(state: MutableState<String>) = state.value

internal fun setFlagValue100(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

internal fun flagValue99(state: MutableState<Boolean>) = state.value

internal fun intValue102(state: MutableState<Int>) = state.value

internal fun setIntValue103(
    state: MutableState<Int>,
    value: Int
) {
    state.value = value
}

private fun boxedIntValue105(state: MutableState<Int?>) = state.value

internal fun longValue108(state: MutableState<Long?>) = state.value

private fun planStepsValue111(state: MutableState<List<AutomationPlanStep>>) = state.value

private fun flagValue114(state: MutableState<Boolean>) = state.value

private fun setFlagValue115(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun textValue117(state: MutableState<String>) = state.value

private fun stringListValue120(state: MutableState<List<String>>) = state.value

/**
 * Plays a fixed sample sentence in the given voice through the backend's TTS preview, one voice at
 * a time. A blank voiceId, or a preview that is still running, returns silently. Missing backend
 * settings show an error instead. previewingVoiceId is set before the coroutine starts and is
 * cleared when playback ends, when playback fails or when the request fails.
 */
internal fun previewVoice(
    scope: CoroutineScope,
    previewingVoiceId: MutableState<String>,
    backendSettings: State<BossBackendSettings>,
    voicePreviewError: MutableState<String>,
    context: Context,
    voicePreviewPlayer: TemporaryAudioPreviewPlayer,
    voiceId: String
) {
    if (voiceId.isBlank() || previewingVoiceId.value.isNotBlank()) return
    if (backendSettings.value.baseUrl.isBlank() || backendSettings.value.token.isBlank()) {
        voicePreviewError.value = "请先登录并连接后端"
        return
    }
    previewingVoiceId.value = voiceId
    voicePreviewError.value = ""
    scope.launch {
        // Whether the voice is one of the cloned voices decides which TTS model the preview
        // request names.
        val isClonedVoice = ClonedVoiceStore(context.applicationContext)
            .list()
            .any { it.voiceId == voiceId }

        // 获取账号ID和请求ID
        val accountId = backendSettings.value.accountId.ifBlank { "local" }
        // A request id is kept per account and voice; a blank account id is stored under "local".
        val store = PreviewRequestIdStore(context.applicationContext)
        val requestId = store.getOrCreate(accountId, voiceId)

        val result = PlatformTtsPreviewClient(
            baseUrl = backendSettings.value.baseUrl.trimEnd('/').ifBlank { "https://backend.example" },
            token = backendSettings.value.token
        ).preview(
            voice = voiceId,
            text = "各位家人大家好，我是您的直播间智能导播助手，很高兴为大家介绍今天的商品。",
            model = if (isClonedVoice) "qwen3-tts-vc-2026-01-22" else "qwen3-tts-flash",
            requestId = requestId
        )

        if (result.isSuccess) {
            val audio = result.getOrThrow()
            // The id is removed only after a successful response, and only if the stored id still
            // equals this one. After a failure it stays in the store for the next getOrCreate
            // call. Errors from the removal are ignored so they cannot stop playback.
            runCatching { store.removeIfEquals(accountId, voiceId, requestId) }

            runCatching {
                // previewingVoiceId stays set while the audio plays and is cleared by onDone. If
                // play throws, the error is shown and the lock is released at once.
                voicePreviewPlayer.play(audio.bytes, onDone = {
                    previewingVoiceId.value = ""
                })
                voicePreviewError.value = ""
            }.getOrElse { exception ->
                voicePreviewError.value = exception.message ?: "试听播放失败"
                previewingVoiceId.value = ""
            }
        } else {
            // A failed request shows its message, or a generic text, and releases the lock so
            // another voice can be tried.
            result.exceptionOrNull()?.let { error ->
                voicePreviewError.value = error.message ?: "试听失败"
                previewingVoiceId.value = ""
            }
        }
    }
}
