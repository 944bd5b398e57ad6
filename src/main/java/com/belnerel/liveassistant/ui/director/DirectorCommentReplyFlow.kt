/*
 * Lets a user test comment replies on one director config. A typed viewer name and comment become
 * a stored event, and runCommentReplyFlowFromEvents then passes every unprocessed event of that
 * config through LiveCommentIngestor. The results are written back to the event, log and task
 * stores, and a status line and the last reply are shown. resetCommentReplyFlow clears those
 * stores and the playback states for the config, and a toggle runs autoPollingLoop while it is on.
 * The stores are remembered once and shared by the panel, the flow and the reset; the results come
 * back through MutableState values written from coroutines in the panel's scope.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.local.KnowledgeBaseStore
import com.belnerel.liveassistant.data.local.LiveCommentConnectorSettingsStore
import com.belnerel.liveassistant.data.remote.LiveCommentConnectorPoller
import com.belnerel.liveassistant.domain.live.LiveCommentConnectorSettings
import com.belnerel.liveassistant.data.local.LiveCommentEventStore
import com.belnerel.liveassistant.data.local.LiveCommentPlaybackQueueStore
import com.belnerel.liveassistant.data.local.LiveCommentReplyLogStore
import com.belnerel.liveassistant.data.local.LiveCommentReplyTaskStore
import com.belnerel.liveassistant.domain.live.LiveCommentEvent
import com.belnerel.liveassistant.domain.live.LiveCommentIngestor
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.KnowledgeBase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.util.UUID

/** 弹幕回复测试：模拟一条弹幕，按本配置的规则走一遍回复流程。 */
@Composable
internal fun DirectorCommentReplyTestPanel(
    basicSettings: DirectorBasicSettings,
    modules: List<DirectorTtsModuleConfig>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each store is built once from the context and reused across recompositions, so the panel,
    // the flow and the reset all work on the same instances.
    val eventStore = remember { LiveCommentEventStore(context) }
    val logStore = remember { LiveCommentReplyLogStore(context) }
    val taskStore = remember { LiveCommentReplyTaskStore(context) }
    val queueStore = remember { LiveCommentPlaybackQueueStore(context) }
    // The list starts empty until the flow emits. Until then, and whenever no base has the
    // config's boundKnowledgeBaseId, boundKnowledgeBase is null and the reply flow runs without a
    // knowledge base.
    val knowledgeBases by remember { KnowledgeBaseStore(context) }.knowledgeBasesFlow.collectAsState(initial = emptyList())
    val boundKnowledgeBase = knowledgeBases.firstOrNull { it.id == basicSettings.boundKnowledgeBaseId }
    val viewerName = remember { mutableStateOf("") }
    val commentText = remember { mutableStateOf("") }
    val statusMessage = remember { mutableStateOf("") }
    val statusType = remember { mutableStateOf("") }
    val lastMessage = remember { mutableStateOf("") }
    val lastMessageType = remember { mutableStateOf("") }
    val playbackNow = remember { mutableStateOf<Any?>(null) }
    val lastPlaybackQueueId = remember { mutableStateOf("") }
    val connectorStore = remember { LiveCommentConnectorSettingsStore(context) }
    val connectorPoller = remember { LiveCommentConnectorPoller() }
    // Starts as an empty list, so before the store emits, currentConnectorSettings returns the
    // default built from the config.
    val connectorSettings by connectorStore.settingsFlow.collectAsState(initial = emptyList())
    // A lambda rather than a value, so each call reads the latest collected settings. When no
    // stored entry has this config id, a default carrying the config's id and live room id is
    // built and returned without being stored.
    val currentConnectorSettings = {
        connectorSettings.firstOrNull { it.configId == basicSettings.configId }
            ?: LiveCommentConnectorSettings(configId = basicSettings.configId, liveRoomId = basicSettings.liveRoomId)
    }
    val autoPollingEnabled = remember { mutableStateOf(false) }
    val autoPollingLastText = remember { mutableStateOf("") }
    val autoPollingCount = remember { mutableStateOf(0) }
    val connectorStatusText = remember { mutableStateOf("") }
    // The loop runs while the switch is on; it stops itself when the connector can't be polled.
    LaunchedEffect(autoPollingEnabled.value) {
        // Because the effect is keyed on the switch, turning it off cancels the running loop's
        // coroutine, and the false branch starts nothing.
        if (autoPollingEnabled.value) {
            // The loop gets the settings lambda, so connector settings stay current while it runs.
            // basicSettings, boundKnowledgeBase and modules are the values from the composition
            // that started the effect, and they are not refreshed until the switch changes.
            autoPollingLoop(
                currentConnectorSettings, modules, connectorPoller, basicSettings, boundKnowledgeBase, eventStore, connectorStore,
                autoPollingEnabled, autoPollingLastText, logStore, taskStore, autoPollingCount, connectorStatusText,
            )
        }
    }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("弹幕回复测试", fontWeight = FontWeight.Bold)
            OutlinedTextField(
                value = viewerName.value,
                onValueChange = { viewerName.value = it },
                label = { Text("观众昵称") },
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = commentText.value,
                onValueChange = { commentText.value = it },
                label = { Text("弹幕内容") },
                modifier = Modifier.fillMaxWidth()
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The button is enabled only when the comment is not blank. Content is trimmed, so
                // whitespace-only input never gets here; the viewer name may still be empty after
                // trimming.
                Button(
                    onClick = {
                        val event = LiveCommentEvent(
                            id = UUID.randomUUID().toString(),
                            configId = basicSettings.configId,
                            platform = basicSettings.platformName,
                            liveRoomId = basicSettings.liveRoomId,
                            viewerName = viewerName.value.trim(),
                            content = commentText.value.trim(),
                        )
                        scope.launch {
                            // The new event is stored first, so it is among the pending events the
                            // flow reads from the store.
                            eventStore.appendEvents(listOf(event))
                            // The flow handles every unprocessed event of this config, not just
                            // the one just typed. Events left over from earlier runs or from
                            // polling are answered in the same batch.
                            runCommentReplyFlowFromEvents(
                                modules, basicSettings, boundKnowledgeBase, scope, statusMessage, statusType,
                                lastMessage, lastMessageType, eventStore, logStore, taskStore,
                            )
                        }
                    },
                    enabled = commentText.value.isNotBlank()
                ) { Text("模拟弹幕并回复") }
                // Clearing the stores happens later in a coroutine, and not at all when the config
                // id is blank. The status and reply texts are blanked at once in both cases.
                // statusType and lastMessageType keep their old values.
                OutlinedButton(onClick = {
                    resetCommentReplyFlow(scope, eventStore, basicSettings, logStore, taskStore, queueStore, playbackNow, lastPlaybackQueueId)
                    statusMessage.value = ""
                    lastMessage.value = ""
                }) { Text("清空测试记录") }
            }
            // The label follows autoPollingEnabled, which the toggle action and the loop both
            // write.
            OutlinedButton(
                onClick = AutoPollingToggleAction(
                    currentConnectorSettings, scope, autoPollingEnabled, autoPollingLastText, autoPollingCount, connectorStore,
                )
            ) { Text(if (autoPollingEnabled.value) "停止自动轮询" else "自动轮询弹幕") }
            // The count line appears only once the loop has written a text, and it shows the count
            // the loop has stored with it.
            if (autoPollingLastText.value.isNotBlank()) Text("${autoPollingLastText.value}（已收 ${autoPollingCount.value} 条）")
            if (statusMessage.value.isNotBlank()) Text(statusMessage.value)
            if (lastMessage.value.isNotBlank()) Text("回复：${lastMessage.value}")
        }
    }
}

/**
 * Runs the config's unprocessed comment events through the reply rules: each becomes a log and a
 * reply task, and the event is marked processed. modules holds the config's modules (the keyword
 * and normal-comment modules are taken from it); the status and the last reply go to the states.
 */
@Suppress("UNCHECKED_CAST")
fun runCommentReplyFlowFromEvents(
    modules: List<*>,
    settings: DirectorBasicSettings,
    knowledgeBase: KnowledgeBase?,
    scope: CoroutineScope,
    statusMessage: MutableState<*>,
    statusType: MutableState<*>,
    lastMessage: MutableState<*>,
    lastMessageType: MutableState<*>,
    eventStore: LiveCommentEventStore,
    logStore: LiveCommentReplyLogStore,
    taskStore: LiveCommentReplyTaskStore,
) {
    // modules is untyped, so elements that are not DirectorTtsModuleConfig are dropped here
    // instead of failing.
    val moduleConfigs = modules.filterIsInstance<DirectorTtsModuleConfig>()
    // The work runs in a coroutine of the given scope, so the function returns at once and its
    // results arrive only through the states.
    scope.launch {
        // first() takes one snapshot of the stored events. Events added after it wait for the next
        // run.
        val pending = eventStore.eventsFlow.first().filter { it.configId == settings.configId && !it.processed }
        // The states must hold Strings, because the casts here are unchecked and nothing verifies
        // their type.
        if (pending.isEmpty()) {
            (statusMessage as MutableState<String>).value = "没有待处理的弹幕。"
            (statusType as MutableState<String>).value = "info"
            return@launch
        }
        // All pending events go to the ingestor in one batch. Either module is null when the list
        // has no module with that key, and the ingestor gets that null.
        val results = LiveCommentIngestor.ingestBatch(
            events = pending,
            keywordModule = moduleConfigs.firstOrNull { it.moduleKey == "comment_keyword" },
            normalCommentModule = moduleConfigs.firstOrNull { it.moduleKey == "comment_latest" },
            basicSettings = settings,
            boundKnowledgeBase = knowledgeBase,
        )
        // The updated events are written back in one call before any log or task is appended. The
        // logs and tasks are then appended one result at a time.
        eventStore.updateEvents(results.map { it.event })
        results.forEach { result ->
            logStore.appendLog(result.log)
            taskStore.appendTask(result.task)
        }
        (statusMessage as MutableState<String>).value =
            "处理 ${results.size} 条｜需要播报 ${results.count { it.shouldSpeak }} 条"
        (statusType as MutableState<String>).value = "success"
        // Only the last result of the batch is shown, even when several events were processed.
        val last = results.last()
        (lastMessage as MutableState<String>).value = last.task.directTtsText.ifBlank {
            last.task.aiPrompt.ifBlank { "不回复（${last.task.reason.ifBlank { last.routeText }}）" }
        }
        (lastMessageType as MutableState<String>).value = last.routeText
    }
}

/** Clears the config's comment events, reply logs, tasks and playback queue, and the playback states. */
@Suppress("UNCHECKED_CAST")
fun resetCommentReplyFlow(
    scope: CoroutineScope,
    eventStore: LiveCommentEventStore,
    settings: DirectorBasicSettings,
    logStore: LiveCommentReplyLogStore,
    taskStore: LiveCommentReplyTaskStore,
    queueStore: LiveCommentPlaybackQueueStore,
    playbackNow: MutableState<*>,
    lastPlaybackQueueId: MutableState<*>,
) {
    // A blank config id would clear every config's records.
    if (settings.configId.isBlank()) return
    // The four stores are cleared one after another for this config only. The playback states are
    // reset after all four clears.
    scope.launch {
        eventStore.clearEvents(settings.configId)
        logStore.clearLogs(settings.configId)
        taskStore.clearTasks(settings.configId)
        queueStore.clearItems(settings.configId)
        (playbackNow as MutableState<Any?>).value = null
        (lastPlaybackQueueId as MutableState<String>).value = ""
    }
}
