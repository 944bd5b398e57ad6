/*
 * Shows an editor for one director configuration's rules: either keyword groups that answer with
 * fixed, pre-generated audio, or ignore lists for comments and nicknames. The entry point picks
 * the configuration to edit, collects the stores' flows and gives one of two editors an onSave
 * callback that starts a store write in a coroutine. The keyword editor saves each change at once,
 * then generates audio in the background and saves again. That second save merges the results into
 * the module as it is stored by then. The ignore-word editor keeps its text locally until the user
 * saves it.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.local.DirectorBasicSettingsStore
import com.belnerel.liveassistant.data.local.DirectorConfigStore
import com.belnerel.liveassistant.data.local.DirectorTtsModuleStore
import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.DirectorTtsItemMode
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleType
import com.belnerel.liveassistant.ui.common.playAudioFile
import kotlinx.coroutines.launch
import java.io.File
import java.util.UUID

@Composable
fun DirectorRuleManagerScreen(
    mode: DirectorRuleManagerMode,
    configId: String = "",
    onBackToDirector: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The stores are remembered without keys, so each one is built once per composition and keeps
    // the context it was first given.
    val configStore = remember { DirectorConfigStore(context) }
    val fixedReplyStore = remember { DirectorTtsModuleStore(context) }
    val basicSettingsStore = remember { DirectorBasicSettingsStore(context) }
    val currentConfig by configStore.currentConfigFlow.collectAsState(initial = null)
    // A blank configId falls back to the current configuration's id. Until currentConfigFlow
    // emits, the id is "" and the screen shows the no-config card.
    val activeConfigId = configId.ifBlank { currentConfig?.id ?: "" }
    // Until the id resolves, this flow is requested for "". The module list starts empty either
    // way, so the keyword editor first renders as if no module were stored.
    val modules by fixedReplyStore.modulesFlow(activeConfigId).collectAsState(initial = emptyList())
    val allBasicSettings by basicSettingsStore.settingsFlow.collectAsState(initial = emptyList())
    // When no stored settings match the id, default settings carrying that id are built. This lets
    // the ignore-word editor save a first record, so the value is null only when there is no id.
    val basicSettings = allBasicSettings.firstOrNull { it.configId == activeConfigId }
        ?: if (activeConfigId.isBlank()) null else DirectorBasicSettings(configId = activeConfigId)

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = if (mode == DirectorRuleManagerMode.KEYWORD) "关键词命中回复" else "屏蔽词 / 忽略词",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
        )
        OutlinedButton(
            onClick = onBackToDirector,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("返回导播配置")
        }
        // return@Column leaves only the Column's content lambda, so the title and back button stay
        // visible above the info card.
        if (activeConfigId.isBlank() || basicSettings == null) {
            RuleInfoCard(
                title = "当前没有可编辑的导播配置",
                description = "请先生成并保存一套导播配置。"
            )
            return@Column
        }
        if (mode == DirectorRuleManagerMode.KEYWORD) {
            // The module is looked up by the same key that KeywordRuleManager uses for its
            // default, so a missing module arrives as null and is then built there.
            val keywordModule = modules.firstOrNull { it.moduleKey == "comment_keyword" }
            // Saves are fire-and-forget. The editor only sees its change once modulesFlow emits
            // the upserted module again.
            KeywordRuleManager(
                config = keywordModule,
                configId = activeConfigId,
                onSave = { updated ->
                    scope.launch { fixedReplyStore.upsertModule(activeConfigId, updated) }
                }
            )
        } else {
            // basicSettings is non-null here because of the guard above.
            CommentIgnoreWordManager(
                settings = basicSettings,
                onSave = { updated ->
                    scope.launch { basicSettingsStore.saveSettings(updated) }
                }
            )
        }
    }
}

/**
 * Edits the keyword-audio groups of one module. Every save copies the whole module with a changed
 * item list and passes it to onSave, which persists it. Audio is produced by the repository per
 * item, and each result replaces only the item it was generated from.
 */
@Composable
private fun KeywordRuleManager(
    config: DirectorTtsModuleConfig?,
    configId: String,
    onSave: (DirectorTtsModuleConfig) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val audioRepository = remember { FixedModuleAudioGenerationRepository(context.applicationContext) }
    // Used when no module is stored yet. The first save through onSave then creates the module
    // with this key, type and a 90-second cooldown.
    val baseConfig = config ?: DirectorTtsModuleConfig(
        "comment_keyword",
        "关键词弹幕回复",
        DirectorTtsModuleType.KEYWORD_AUDIO,
        cooldownSecondsAfterRound = 90
    )
    // Only KEYWORD_AUDIO items are listed and counted. Saves map or filter baseConfig.items in
    // full, so items of other modes are kept unchanged.
    val items = baseConfig.items.filter { it.mode == DirectorTtsItemMode.KEYWORD_AUDIO }
    // Saves made after a generation finishes build on the module as it is then, not as it was
    // when the generation started, so groups added, edited or deleted meanwhile stay.
    val latestConfig by rememberUpdatedState(baseConfig)
    // Recomputed on every recomposition, so the button label and its enabled state follow the
    // stored items.
    val pendingItems = items.filter { it.needsFixedAudio }
    var keywords by remember { mutableStateOf("") }
    var replyText by remember { mutableStateOf("") }
    var feedback by remember { mutableStateOf("") }
    var generating by remember { mutableStateOf(false) }

    // The warning needs a stored module that is disabled. A default module built above, which has
    // config null, never shows it.
    if (config?.enabled == false && items.isNotEmpty()) {
        Text(
            text = "⚠ 注意：弹幕互动面板的「关键词优先回复」总开关未开启——这些规则直播中不会生效，弹幕会全部走 AI 回复。",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.Bold
        )
    }

    OutlinedButton(
        onClick = {
            scope.launch {
                // Items are generated one after another, and this flag keeps the button disabled
                // until the whole loop and the save are done.
                generating = true
                var failed = 0
                val generatedFrom = mutableMapOf<DirectorTtsModuleItem, DirectorTtsModuleItem>()
                // Each success is swapped in for its item if that item is still stored unchanged,
                // and a failure leaves that item as it was and only counts it. The single save
                // after the loop happens even if every item failed.
                pendingItems.forEach { item ->
                    audioRepository.generate(configId, baseConfig.moduleKey, item)
                        .onSuccess { generated -> generatedFrom[item] = generated }
                        .onFailure { failed++ }
                }
                onSave(latestConfig.copy(items = latestConfig.items.map { old -> generatedFrom[old] ?: old }))
                // With 3 pending items and 1 failure, this shows "1 条固定音频生成失败", naming only the
                // failures. With no failures it shows all 3 as generated.
                feedback = if (failed == 0) "已生成 ${pendingItems.size} 条固定音频" else "$failed 条固定音频生成失败"
                generating = false
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = pendingItems.isNotEmpty() && !generating
    ) {
        Text(if (generating) "正在生成…" else "生成待生成音频（${pendingItems.size} 条）")
    }

    RuleInfoCard(
        title = "关键词固定回复（${items.size} 组，不限制数量）",
        description = "每组可设置多个近义关键词。命中后优先播放该回复的本机固定音频；没有命中才进入 AI。"
    ) {
        OutlinedTextField(
            value = keywords,
            onValueChange = { keywords = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("近义关键词，用逗号分隔") }
        )
        OutlinedTextField(
            value = replyText,
            onValueChange = { replyText = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("固定回复内容") },
            minLines = 3
        )
        // Keywords are split on full-width commas, ASCII commas and 、, then trimmed, stripped of
        // blanks and deduplicated. For example, "你好， 在吗,你好" gives ["你好", "在吗"]. If no keyword or
        // reply remains, nothing is saved and the fields keep their text.
        Button(
            onClick = {
                val parsedWords = keywords.split('，', ',', '、')
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                    .distinct()
                val reply = replyText.trim()
                if (parsedWords.isNotEmpty() && reply.isNotBlank()) {
                    // sortIndex is one past the highest index over all items of any mode, so an
                    // empty module gives 0 and a module whose highest index is 4 gives 5.
                    val newItem = DirectorTtsModuleItem(
                        id = UUID.randomUUID().toString(),
                        mode = DirectorTtsItemMode.KEYWORD_AUDIO,
                        keywords = parsedWords,
                        replyText = reply,
                        sortIndex = (baseConfig.items.maxOfOrNull { it.sortIndex } ?: -1) + 1
                    )
                    val updated = baseConfig.copy(items = baseConfig.items + newItem)
                    // The group is saved at once without audio, so it shows up before generation
                    // ends. The second save replaces only this group, if it is still stored as
                    // saved here.
                    onSave(updated)
                    // If generation fails, the group stays saved without audio and only the
                    // feedback text reports the error message.
                    scope.launch {
                        feedback = runCatching {
                            val generated = audioRepository.generate(configId, baseConfig.moduleKey, newItem).getOrThrow()
                            onSave(latestConfig.copy(items = latestConfig.items.map { if (it == newItem) generated else it }))
                            "固定音频已生成"
                        }.getOrElse { error -> "固定音频生成失败：${error.message.orEmpty()}" }
                    }
                    // The fields are cleared right away, without waiting for the background
                    // generation.
                    keywords = ""
                    replyText = ""
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("保存并后台生成固定音频")
        }
    }

    // The number shown is the position after sorting, not sortIndex. The edit fields are
    // remembered per item id and stored value, so any change to the stored group resets them and
    // discards unsaved typing.
    items.sortedBy { it.sortIndex }.forEachIndexed { index, item ->
        var editKeywords by remember(item.id, item.keywords) {
            mutableStateOf(item.keywords.joinToString("、"))
        }
        var editReply by remember(item.id, item.replyText) {
            // A group with a blank replyText shows its text field instead.
            mutableStateOf(item.replyText.ifBlank { item.text })
        }
        RuleInfoCard(
            title = "第${index + 1}组",
            description = if (item.enabled) "已启用" else "已停用"
        ) {
            OutlinedTextField(
                value = editKeywords,
                onValueChange = { editKeywords = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("关键词") }
            )
            OutlinedTextField(
                value = editReply,
                onValueChange = { editReply = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("回复内容") },
                minLines = 2
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Parses keywords the same way as when adding a group, and ignores the click if no
                // keyword or reply is left.
                OutlinedButton(
                    onClick = {
                        val parsedWords = editKeywords.split('，', ',', '、')
                            .map { it.trim() }
                            .filter { it.isNotBlank() }
                            .distinct()
                        if (parsedWords.isNotEmpty() && editReply.trim().isNotBlank()) {
                            // Edited text invalidates the previously generated audio.
                            val updated = baseConfig.copy(
                                items = baseConfig.items.map {
                                    if (it.id == item.id) {
                                        // Clearing audioPath leaves the group without audio until
                                        // the regeneration below succeeds.
                                        it.copy(audioPath = "", keywords = parsedWords, replyText = editReply.trim())
                                    } else {
                                        it
                                    }
                                }
                            )
                            onSave(updated)
                            scope.launch {
                                feedback = runCatching {
                                    // The item is taken from the saved module, so the merge below
                                    // matches the value stored by the first save.
                                    val edited = updated.items.first { it.id == item.id }
                                    val generated = audioRepository.generate(configId, baseConfig.moduleKey, edited).getOrThrow()
                                    onSave(latestConfig.copy(items = latestConfig.items.map { if (it == edited) generated else it }))
                                    "固定音频已重新生成"
                                }.getOrElse { error -> "固定音频生成失败：${error.message.orEmpty()}" }
                            }
                        }
                    },
                    modifier = Modifier.weight(1f)
                ) { Text("保存修改") }
                OutlinedButton(
                    onClick = {
                        onSave(
                            baseConfig.copy(
                                items = baseConfig.items.map {
                                    // Switching a group on or off keeps its keywords, reply and
                                    // audio as they are.
                                    if (it.id == item.id) it.copy(enabled = !it.enabled) else it
                                }
                            )
                        )
                    }
                ) { Text(if (item.enabled) "停用" else "启用") }
                // The audio file is deleted on a best-effort basis: any error is swallowed and the
                // group is removed from the module either way.
                OutlinedButton(
                    onClick = {
                        runCatching { item.audioPath.takeIf { it.isNotBlank() }?.let { File(it).delete() } }
                        val updated = baseConfig.copy(
                            items = baseConfig.items.filterNot { it.id == item.id }
                        )
                        onSave(updated)
                    }
                ) { Text("删除") }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Files under 512 bytes are treated as broken audio.
                val playable = item.audioPath.isNotBlank() && runCatching {
                    // A missing path or a 400-byte file leaves the listen button disabled, while a
                    // 2048-byte file enables it.
                    File(item.audioPath).isFile && File(item.audioPath).length() >= 512L
                }.getOrDefault(false)
                // The completion callback is empty, so playback does not change any state here.
                OutlinedButton(
                    onClick = { playAudioFile(context, item.audioPath) { } },
                    modifier = Modifier.weight(1f),
                    enabled = playable
                ) { Text("试听") }
                // Regenerates from the item as rendered. The result replaces only a stored item
                // equal to it, while the success message is set whenever generation returned.
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            feedback = runCatching {
                                val generated = audioRepository.generate(configId, baseConfig.moduleKey, item).getOrThrow()
                                onSave(latestConfig.copy(items = latestConfig.items.map { if (it == item) generated else it }))
                                "固定音频已重新生成"
                            }.getOrElse { error -> "固定音频生成失败：${error.message.orEmpty()}" }
                        }
                    },
                    modifier = Modifier.weight(1f)
                ) { Text("重新生成") }
            }
        }
    }
    // The colour is chosen by whether the text contains "失败", which every failure message set
    // above includes.
    if (feedback.isNotBlank()) Text(
        feedback,
        color = if (feedback.contains("失败")) MaterialTheme.colorScheme.error
        else MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * Edits the comment block words and nickname ignore words of one settings record. Each text field
 * is remembered per stored list, so it resets when the saved list changes after a save.
 */
@Composable
private fun CommentIgnoreWordManager(
    settings: DirectorBasicSettings,
    onSave: (DirectorBasicSettings) -> Unit
) {
    var commentText by remember(settings.ignoredCommentKeywords) {
        mutableStateOf(settings.ignoredCommentKeywords.joinToString("\n"))
    }
    var nicknameText by remember(settings.ignoredNicknameKeywords) {
        mutableStateOf(settings.ignoredNicknameKeywords.joinToString("\n"))
    }

    RuleInfoCard(
        title = "弹幕屏蔽词",
        description = "每行一个，最多50条。命中后直接静默忽略，不进入关键词、大模型或 TTS。"
    ) {
        OutlinedTextField(
            value = commentText,
            onValueChange = { commentText = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("敏感词 / 黑词") },
            minLines = 8
        )
        // Fills only the text field with the defaults, joined one per line. Nothing is stored
        // until the save button is pressed.
        OutlinedButton(
            onClick = { commentText = DirectorBasicSettings.DEFAULT_COMMENT_BLOCK_WORDS.joinToString("\n") },
            modifier = Modifier.fillMaxWidth()
        ) { Text("使用推荐黑词库") }
    }

    RuleInfoCard(
        title = "昵称忽略词",
        description = "昵称命中后不读原昵称，统一安全称呼为“这位家人”；欢迎、点赞、关注事件仍可正常处理。"
    ) {
        OutlinedTextField(
            value = nicknameText,
            onValueChange = { nicknameText = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("昵称忽略词") },
            minLines = 5
        )
    }
    Text(
        text = "纯数字昵称 / 星号脱敏昵称的处理开关已合并到「基础设置 → 昵称处理」，此处不再重复。",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )

    // Newlines, both comma forms and 、 all separate entries. The result is trimmed, stripped of
    // blanks, deduplicated and cut to the first 50, so "甲，乙\n甲" gives ["甲", "乙"]. After saving,
    // the field shows them one per line.
    fun parse(text: String): List<String> = text
        .split('\n', '，', ',', '、')
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
        .take(50)

    // Both lists are saved in one copy of the settings, so the record's other fields keep their
    // passed-in values.
    Button(
        onClick = {
            onSave(
                settings.copy(
                    ignoredCommentKeywords = parse(commentText),
                    ignoredNicknameKeywords = parse(nicknameText)
                )
            )
        },
        modifier = Modifier.fillMaxWidth()
    ) { Text("保存所有忽略规则") }
}

/**
 * Draws a full-width card holding a title, a description and optional content. The content
 * defaults to nothing, which makes a plain info card.
 */
@Composable
private fun RuleInfoCard(
    title: String,
    description: String,
    content: @Composable ColumnScope.() -> Unit = {}
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(description, style = MaterialTheme.typography.bodySmall)
            content()
        }
    }
}
