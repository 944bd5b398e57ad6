/*
 * Handles edits to the items of a director module, imports of items from picked lines, fixed-audio
 * generation either locally or on the backend, imports of timed-broadcast text, and the comment
 * connector's auto-polling switch. Callers pass state holders and callbacks with erased types, and
 * each function casts them to the concrete types it reads and writes. An edited or imported item
 * is saved through onConfigChange first. For fixed-audio modules, a coroutine then generates the
 * audio item by item and saves the module a second time. The backend path loads the config
 * snapshot, picks a device, maps the module's items to backend script ids and asks for the audio
 * in one request.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.data.local.LiveCommentConnectorSettingsStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.domain.live.LiveCommentConnectorSettings
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsItemMode
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.UUID

/** Backend script-item type of each module, as the backend snapshot names them. */
internal val BACKEND_SCRIPT_TYPES = mapOf(
    "cold_scene" to "COLD",
    "closing_deal" to "URGENCY",
    "welcome" to "WELCOME",
    "like" to "LIKE",
    "follow" to "FOLLOW",
    "timed_broadcast" to "TIME",
)

/** An item's text edited; a fixed-audio module's item then gets its audio again. */
internal fun onModuleItemText(
    moduleConfig: DirectorTtsModuleConfig,
    onConfigChange: Function1<*, *>,
    scope: CoroutineScope,
    repository: FixedModuleAudioGenerationRepository,
    configId: String,
    busyState: MutableState<*>,
    messageState: MutableState<*>,
    item: DirectorTtsModuleItem,
    text: String,
): Any? = onFlaggedModuleItemText(
    moduleConfig, onConfigChange, moduleConfig.moduleType == DirectorTtsModuleType.FIXED_AUDIO, scope, repository, configId,
    busyState, messageState, item, text,
)

/** As onModuleItemText; isFixedAudioModule says whether the edited item's fixed audio is generated again. */
@Suppress("UNCHECKED_CAST")
internal fun onFlaggedModuleItemText(
    moduleConfig: DirectorTtsModuleConfig,
    onConfigChange: Function1<*, *>,
    isFixedAudioModule: Boolean,
    scope: CoroutineScope,
    repository: FixedModuleAudioGenerationRepository,
    configId: String,
    busyState: MutableState<*>,
    messageState: MutableState<*>,
    item: DirectorTtsModuleItem,
    text: String,
): Any? {
    // These casts are unchecked, so a callback or state of another type is not caught here; the
    // mismatch surfaces only when it is used.
    val onSave = onConfigChange as (DirectorTtsModuleConfig) -> Unit
    val message = messageState as MutableState<String>
    // Only the item whose id matches is replaced; if no id matches, the list is saved unchanged.
    val edited = copyScriptItemText(item, text)
    val items = moduleConfig.items.map { if (it.id == item.id) edited else it }
    // The text is saved before any audio work starts, so the edit persists even if generation
    // later fails.
    onSave(moduleConfig.copy(items = items))
    message.value = "已保存修改"
    // Audio is generated again only when the module is flagged fixed-audio and the edited item's
    // own mode is FIXED_AUDIO; otherwise the function ends after the save.
    if (!isFixedAudioModule || edited.mode != DirectorTtsItemMode.FIXED_AUDIO) return Unit
    // The module passed on already holds the edited text, so the second save in
    // generateModuleItems keeps the edit; the launched Job is what gets returned.
    return generateModuleItems(scope, moduleConfig.copy(items = items), listOf(edited), onSave, busyState, message, repository, configId)
}

/** Lines picked from a text file become new items of the module; a fixed-audio module generates their audio. */
internal fun onModuleItemsPicked(
    scope: CoroutineScope,
    moduleConfig: DirectorTtsModuleConfig,
    onConfigChange: Function1<*, *>,
    busyState: MutableState<*>,
    messageState: MutableState<*>,
    repository: FixedModuleAudioGenerationRepository,
    configId: String,
    items: List<*>,
): Any? = onFlaggedModuleItemsPicked(
    scope, moduleConfig, onConfigChange, moduleConfig.moduleType == DirectorTtsModuleType.FIXED_AUDIO, busyState,
    messageState, repository, configId, messageState, items,
)

/** As onModuleItemsPicked; isFixedAudioModule marks the new items as fixed-audio ones; the import count goes to resultState. */
@Suppress("UNCHECKED_CAST")
internal fun onFlaggedModuleItemsPicked(
    scope: CoroutineScope,
    moduleConfig: DirectorTtsModuleConfig,
    onConfigChange: Function1<*, *>,
    isFixedAudioModule: Boolean,
    busyState: MutableState<*>,
    messageState: MutableState<*>,
    repository: FixedModuleAudioGenerationRepository,
    configId: String,
    resultState: MutableState<*>,
    items: List<*>,
): Any? {
    val onSave = onConfigChange as (DirectorTtsModuleConfig) -> Unit
    // Each entry is trimmed and blank ones are dropped, so [" a ", "", "b"] yields ["a", "b"].
    val lines = items.map { it.toString().trim() }.filter { it.isNotBlank() }
    // With no usable line, only the message is set and nothing is saved or generated.
    if (lines.isEmpty()) {
        (resultState as MutableState<String>).value = "文件里没有可导入的话术。"
        return Unit
    }
    // New items continue after the highest existing sortIndex: existing indices 3 and 7 give start
    // 8, so two lines become 8 and 9; an empty module starts at 1.
    val start = (moduleConfig.items.maxOfOrNull { it.sortIndex } ?: 0) + 1
    val created = lines.mapIndexed { i, line -> buildNewScriptItem(line, start + i, isFixedAudioModule) }
    val updated = moduleConfig.copy(items = moduleConfig.items + created)
    // The imported items are saved before their audio is generated, so the text survives a failed
    // generation.
    onSave(updated)
    (resultState as MutableState<String>).value = "已导入 ${created.size} 条话术。"
    if (!isFixedAudioModule) return Unit
    // Only the newly created items are sent for generation, not the items the module already had.
    return generateModuleItems(scope, updated, created, onSave, busyState, messageState as MutableState<String>, repository, configId)
}

/** Generates the fixed audio of targets one by one and saves what succeeded into module. */
@Suppress("UNCHECKED_CAST")
private fun generateModuleItems(
    scope: CoroutineScope,
    module: DirectorTtsModuleConfig,
    targets: List<DirectorTtsModuleItem>,
    onSave: (DirectorTtsModuleConfig) -> Unit,
    busyState: MutableState<*>,
    message: MutableState<String>,
    repository: FixedModuleAudioGenerationRepository,
    configId: String,
) = scope.launch {
    // busy is true from here until the results are saved, letting the UI block other actions
    // meanwhile.
    val busy = busyState as MutableState<Boolean>
    busy.value = true
    message.value = "已保存文字，正在生成本地音频…"
    // Each success swaps in the generated copy of the item by id; a failed item keeps its saved
    // text-only version.
    var items = module.items
    // Only the most recent failure is kept, so the message reports the last error even when
    // several targets failed.
    var failure: Throwable? = null
    // Targets are generated one after another inside this single coroutine, not in parallel.
    targets.forEach { target ->
        repository.generate(configId, module.moduleKey, target)
            .onSuccess { generated -> items = items.map { if (it.id == target.id) generated else it } }
            .onFailure { failure = it }
    }
    // The module is saved once after all targets, including partial results, so successful audio
    // is kept even when another item failed.
    onSave(module.copy(items = items))
    // Example: two targets where the second fails with message null, which gives
    // "文字已保存，音频生成失败：请重试".
    message.value = failure?.let { "文字已保存，音频生成失败：${it.message ?: "请重试"}" } ?: "已生成本地音频"
    busy.value = false
}

/**
 * An item's audio generated on the backend for its script item; the result
 * flag is true on failure.
 */
@Suppress("UNCHECKED_CAST")
internal fun onTtsModuleItem(
    scope: CoroutineScope,
    backendSettings: BossBackendSettings,
    configId: String,
    moduleConfig: DirectorTtsModuleConfig,
    busyState: MutableState<*>,
    messageState: MutableState<*>,
    resultState: MutableState<*>,
    onConfigChange: Function1<*, *>,
    item: DirectorTtsModuleItem,
): Any? = scope.launch {
    val message = messageState as MutableState<String>
    val failed = resultState as MutableState<Boolean>
    (busyState as MutableState<Boolean>).value = true
    message.value = "正在生成语音…"
    // Only this one item is sent to the backend; the module's other items are not regenerated.
    generateBackendModuleAudio(backendSettings, configId, moduleConfig, listOf(item)).onSuccess {
        // The backend's audio is pulled with the scripts; the module is saved as it stands.
        (onConfigChange as (DirectorTtsModuleConfig) -> Unit)(moduleConfig)
        message.value = "语音已生成"
        // The failure flag is cleared on success, so an earlier error from this dialog does not
        // linger.
        failed.value = false
    }.onFailure {
        message.value = it.message ?: "生成失败，请稍后再试。"
        failed.value = true
    }
    // busy is cleared after either branch, because generateBackendModuleAudio returns a Result
    // instead of throwing.
    busyState.value = false
}

/** Every item of the module generated on the backend; the dialog closes when it is done. */
@Suppress("UNCHECKED_CAST")
internal fun onTtsModuleSync(
    scope: CoroutineScope,
    backendSettings: BossBackendSettings,
    configId: String,
    moduleConfig: DirectorTtsModuleConfig,
    loadingState: MutableState<*>,
    statusState: MutableState<*>,
    resultState: MutableState<*>,
    errorState: MutableState<*>,
    dialogState: MutableState<*>,
): Any? = scope.launch {
    (loadingState as MutableState<Boolean>).value = true
    (statusState as MutableState<String>).value = "正在同步${moduleConfig.moduleTitle}语音…"
    // On success, the count text goes to resultState, the error is cleared and the dialog closes;
    // on failure, the dialog stays open with the error shown.
    generateBackendModuleAudio(backendSettings, configId, moduleConfig, moduleConfig.items).onSuccess {
        (resultState as MutableState<String>).value = it
        (errorState as MutableState<String?>).value = null
        (dialogState as MutableState<Boolean>).value = false
    }.onFailure {
        (errorState as MutableState<String?>).value = it.message ?: "同步失败，请稍后再试。"
    }
    // The status line and loading flag are reset in both outcomes.
    statusState.value = ""
    loadingState.value = false
}

/** Asks the backend for the fixed audio of items' script items; the backend holds the quota. */
private suspend fun generateBackendModuleAudio(
    settings: BossBackendSettings,
    configId: String,
    module: DirectorTtsModuleConfig,
    items: List<DirectorTtsModuleItem>,
): Result<String> = runCatching {
    // A new client is built for each request.
    val client = BossBackendClient()
    // getOrThrow turns a failed snapshot fetch into the failure of the whole runCatching result.
    val snapshot = client.formalDirectorConfigSnapshot(settings.baseUrl, settings.token, configId).getOrThrow()
    // The device bound in the backend snapshot is preferred; the locally stored device id is used
    // only when the snapshot has none.
    val deviceId = snapshot.deviceId ?: settings.backendDeviceId ?: throw IllegalStateException("请先在控制台绑定设备后再生成固定语音。")
    // A moduleKey missing from BACKEND_SCRIPT_TYPES does not fail here; the lookup result is
    // passed to resolveBackendItem as it stands.
    val type = BACKEND_SCRIPT_TYPES[module.moduleKey].orEmpty()
    // Items that cannot be matched to a backend script item are dropped without error; the request
    // fails only if none match.
    val ids = items.mapNotNull { resolveBackendItem(module.items, type, it, snapshot.scriptItems)?.scriptItemId }
    if (ids.isEmpty()) throw IllegalStateException("未找到对应后端话术，请先上传话术到后台。")
    // Each request carries a fresh "module-" id built from a random UUID.
    val response = client.generateFixedAudio(settings.baseUrl, settings.token, ids, deviceId, "module-${UUID.randomUUID()}").getOrThrow()
    // Any failed entry turns the whole call into a failure even when others succeeded; a blank
    // firstError falls back to the generic retry text.
    if (response.failedCount > 0) throw IllegalStateException(response.firstError.ifBlank { "部分生成失败，请重试失败条目" })
    "已生成 ${response.successCount} 条语音"
}

/** One imported timed-broadcast text, saved and sent to the backend. */
@Suppress("UNCHECKED_CAST")
internal fun onDirectorItemImport(
    scope: CoroutineScope,
    items: List<*>,
    onItemsChange: Function1<*, *>,
    directorConfig: DirectorConfig,
    backendSettings: BossBackendSettings,
    busyState: MutableState<*>,
    messageState: MutableState<*>,
    resultState: MutableState<*>,
    onDone: Function0<*>,
    value: String,
): Any? = scope.launch {
    // The single text is trimmed before being handed on with the concrete casts of the erased
    // arguments.
    saveTimerStatsText(
        items as List<String>, value.trim(), onItemsChange as (DirectorConfig) -> Unit, directorConfig, backendSettings,
        busyState as MutableState<Boolean>, messageState as MutableState<String>, resultState as MutableState<Boolean>,
        { onDone() },
    )
}

/** Imported timed-broadcast lines, saved and sent to the backend. */
@Suppress("UNCHECKED_CAST")
internal fun onDirectorItemsImport(
    scope: CoroutineScope,
    items: List<*>,
    onItemsChange: Function1<*, *>,
    directorConfig: DirectorConfig,
    backendSettings: BossBackendSettings,
    busyState: MutableState<*>,
    messageState: MutableState<*>,
    resultState: MutableState<*>,
    onDone: Function0<*>,
    imported: List<*>,
): Any? = scope.launch {
    // Imported entries are converted to strings, trimmed, and stripped of blanks before saving, as
    // in onFlaggedModuleItemsPicked.
    saveTimerStatsLines(
        items as List<String>, imported.map { it.toString().trim() }.filter { it.isNotBlank() },
        onItemsChange as (DirectorConfig) -> Unit, directorConfig, backendSettings, busyState as MutableState<Boolean>,
        messageState as MutableState<String>, resultState as MutableState<Boolean>, { onDone() },
    )
}

/**
 * Switches auto polling of the comment connector on or off. The polling itself runs in
 * autoPollingLoop while the flag holds; the switch is noted in the connector's status.
 */
fun autoPollingToggle(
    settingsProvider: () -> LiveCommentConnectorSettings,
    scope: CoroutineScope,
    autoPollingEnabled: MutableState<Boolean>,
    autoPollingLastText: MutableState<String>,
    autoPollingCount: MutableState<Int>,
    connectorStore: LiveCommentConnectorSettingsStore,
) {
    // Settings are read once, so the saved copy reflects the provider's value at the moment of the
    // toggle.
    val settings = settingsProvider()
    // When enabled, the toggle only stops polling and keeps autoPollingCount as it was.
    if (autoPollingEnabled.value) {
        autoPollingEnabled.value = false
        autoPollingLastText.value = "自动轮询已停止"
    } else {
        // Enabling resets the poll counter; an interval below 1 second is shown as 1, for example
        // a pollingSeconds of 0 reads "每 1 秒".
        autoPollingCount.value = 0
        autoPollingLastText.value = "自动轮询已开启：每 ${settings.pollingSeconds.coerceAtLeast(1)} 秒拉取一次"
        // The flag is set only after the counter and text are ready, since the polling loop runs
        // while this flag holds.
        autoPollingEnabled.value = true
    }
    // The status text just set is persisted in a separate coroutine, so the toggle returns without
    // waiting for the store.
    scope.launch { saveConnectorSettings(connectorStore, settings.copy(lastStatusText = autoPollingLastText.value)) }
}
