/*
 * Renders a standalone settings screen that connects third-party live-comment (danmaku) data to
 * the reply flow, plus helpers for a one-off direct room test and an audio export. Form fields
 * live in Compose state objects. The buttons pass those state objects to top-level helpers, which
 * read them at click time through currentSettings, so every action sees the latest typed values.
 * The stored record with configId "standalone_danmaku" seeds the form, and each save re-seeds it
 * through the record's updatedAt key. Polling runs in DanmakuPollingManager, and the screen only
 * observes its running, totalCount and lastMessage flows.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import com.belnerel.liveassistant.collector.douyin.BackendWssSignatureProvider
import com.belnerel.liveassistant.collector.douyin.DouyinRoomCollector
import com.belnerel.liveassistant.collector.douyin.DouyinRoomResolver
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.LiveCommentConnectorSettingsStore
import com.belnerel.liveassistant.data.remote.LiveCommentConnectorClient
import com.belnerel.liveassistant.domain.live.DanmakuPollingManager
import com.belnerel.liveassistant.domain.live.LiveCommentConnectMode
import com.belnerel.liveassistant.domain.live.LiveCommentConnectorSettings
import com.belnerel.liveassistant.ui.live.AudioMergeUtil
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 独立「弹幕接入器」：不绑定任何项目/方案，直接把第三方弹幕接进回复链路。
 *
 * 配置使用独立的 configId("standalone_danmaku")，连接/停止走 DanmakuPollingManager。
 */
@Composable
fun DanmakuConnectorScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { LiveCommentConnectorSettingsStore(context) }
    val client = remember { LiveCommentConnectorClient() }

    // The flow starts from an empty list, so on first composition saved is null and the form shows
    // defaults until the store emits.
    val all by store.settingsFlow.collectAsState(emptyList())
    // Only the record with this fixed configId is used; any other connector configs in the store
    // are ignored here.
    val saved = remember(all) { all.find { it.configId == "standalone_danmaku" } }

    // Every field is keyed on saved?.updatedAt. A save writes a new updatedAt, and that change
    // re-seeds all of these fields from the stored record, so the trimmed, stored values replace
    // what was typed. With no stored record the key is null and the defaults below apply.
    // Each field is held as its state object too, so the form's helpers below can read and write it.
    val enabledState = remember(saved?.updatedAt) { mutableStateOf(saved?.enabled ?: false) }
    var enabled by enabledState
    val platformState = remember(saved?.updatedAt) { mutableStateOf(saved?.platform ?: "抖音") }
    var platform by platformState
    val liveRoomIdState = remember(saved?.updatedAt) { mutableStateOf(saved?.liveRoomId ?: "") }
    var liveRoomId by liveRoomIdState
    val modeState = remember(saved?.updatedAt) {
        // A stored WEBSOCKET mode is shown as HTTP_POLL, which matches the mode row below, where
        // WEBSOCKET has no button.
        mutableStateOf(saved?.mode?.takeIf { it != LiveCommentConnectMode.WEBSOCKET } ?: LiveCommentConnectMode.HTTP_POLL)
    }
    var mode by modeState
    val serverUrlState = remember(saved?.updatedAt) { mutableStateOf(saved?.serverUrl ?: "") }
    var serverUrl by serverUrlState
    val accessTokenState = remember(saved?.updatedAt) { mutableStateOf(saved?.accessToken ?: "") }
    var accessToken by accessTokenState
    val collectorTokenState = remember(saved?.updatedAt) { mutableStateOf(saved?.collectorToken ?: "") }
    var collectorToken by collectorTokenState
    val useOwnServerState = remember(saved?.updatedAt) { mutableStateOf(saved?.useOwnServer ?: false) }
    var useOwnServer by useOwnServerState
    // Numeric fields are held as raw text so any input can be typed; currentSettings parses and
    // clamps them only when an action runs.
    val pollingSecondsState = remember(saved?.updatedAt) { mutableStateOf(saved?.pollingSeconds?.toString() ?: "3") }
    var pollingSeconds by pollingSecondsState
    val maxBatchSizeState = remember(saved?.updatedAt) { mutableStateOf(saved?.maxBatchSize?.toString() ?: "50") }
    var maxBatchSize by maxBatchSizeState
    val autoProcessState = remember(saved?.updatedAt) { mutableStateOf(saved?.autoProcess ?: true) }
    var autoProcess by autoProcessState
    val statusState = remember(saved?.updatedAt) { mutableStateOf(saved?.lastStatusText ?: "") }
    var status by statusState

    // 立即拉取一次的进行中标记（异步发请求时禁用按钮，防重复点击）
    val fetchingState = remember { mutableStateOf(false) }
    var fetching by fetchingState

    // 排查调试开关：轻点标题经 CollectDevGate 解锁后显示调试项
    var debugUnlocked by remember { mutableStateOf(CollectDevGate.unlocked) }
    // 抖音直连测试状态（仅排查模式可见）
    val directRoomId = remember { mutableStateOf(saved?.liveRoomId ?: "") }
    // The direct-test states have no key, so they are seeded once and keep their values across
    // saves, independent of the form above.
    val directRunning = remember { mutableStateOf(false) }
    val directStatus = remember { mutableStateOf("") }
    val directEvents = remember { mutableStateOf<List<String>>(emptyList()) }
    val directCollector = remember { mutableStateOf<DouyinRoomCollector?>(null) }

    // These three values come from the singleton manager, so they reflect polling that keeps
    // running after this screen leaves composition.
    val running by DanmakuPollingManager.running.collectAsState()
    val count by DanmakuPollingManager.totalCount.collectAsState()
    val last by DanmakuPollingManager.lastMessage.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "弹幕接入",
                modifier = Modifier.clickable {
                    // The tap goes to the gate first so the local flag copies the gate's updated
                    // unlocked value.
                    CollectDevGate.tap()
                    debugUnlocked = CollectDevGate.unlocked
                },
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            OutlinedButton(onClick = onBack) { Text("返回") }
        }
        if (debugUnlocked) {
            Text(
                "🔧 排查模式已开启（本页调试项已显示，仅供排查）",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall
            )
        }
        Text(
            "对接第三方弹幕数据源（如桌面采集服务），通过 HTTP 轮询把实时弹幕接入回复链路。轮询在后台持续运行，切页面/锁屏不停。",
            style = MaterialTheme.typography.bodySmall
        )

        // 配置卡
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
        ) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("启用弹幕接入", style = MaterialTheme.typography.bodyMedium)
                    Switch(checked = enabled, onCheckedChange = { enabled = it })
                }
                Divider()

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(platform, { platform = it }, Modifier.weight(1f), label = { Text("平台") }, singleLine = true)
                    OutlinedTextField(liveRoomId, { liveRoomId = it }, Modifier.weight(1f), label = { Text("直播间 ID") }, singleLine = true)
                }

                Text("接入模式", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // WEBSOCKET is filtered out, so only the remaining modes can be picked, and
                    // the selected one is drawn as a filled button.
                    LiveCommentConnectMode.values().filter { it != LiveCommentConnectMode.WEBSOCKET }.forEach { item ->
                        if (mode == item) {
                            Button(onClick = { mode = item }, modifier = Modifier.weight(1f)) { Text(item.name) }
                        } else {
                            OutlinedButton(onClick = { mode = item }, modifier = Modifier.weight(1f)) { Text(item.name) }
                        }
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("使用自有服务器（即使登录云端也生效）", style = MaterialTheme.typography.bodyMedium)
                        Text(
                            "适合客户自己电脑装采集软件、或自建弹幕服务器（对接协议见文档）。关闭则默认云端采集。",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Switch(checked = useOwnServer, onCheckedChange = { useOwnServer = it })
                }
                OutlinedTextField(serverUrl, { serverUrl = it }, Modifier.fillMaxWidth(), label = { Text("自有服务器地址") }, singleLine = true)
                OutlinedTextField(accessToken, { accessToken = it }, Modifier.fillMaxWidth(), label = { Text("服务器访问令牌") }, singleLine = true)
                OutlinedTextField(collectorToken, { collectorToken = it }, Modifier.fillMaxWidth(), label = { Text("采集器 Token") }, singleLine = true)
                Text(
                    "采集器 Token 在哪里看：电脑上打开采集器（直播数据看板），启动日志会打印「采集器 Token：xxx」。自动配对出于安全不再通过网络下发 Token，请手动填写。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(pollingSeconds, { pollingSeconds = it }, Modifier.weight(1f), label = { Text("秒/次") }, singleLine = true)
                    OutlinedTextField(maxBatchSize, { maxBatchSize = it }, Modifier.weight(1f), label = { Text("每批上限") }, singleLine = true)
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("接入后自动处理弹幕", style = MaterialTheme.typography.bodyMedium)
                    Switch(checked = autoProcess, onCheckedChange = { autoProcess = it })
                }
            }
        }

        // The status text is set at once, but the save runs in a coroutine; when it lands, the new
        // updatedAt re-seeds every field with the trimmed, clamped values.
        Button(
            onClick = {
                val cur = currentSettings(
                    enabledState, platformState, liveRoomIdState, modeState, serverUrlState, accessTokenState,
                    collectorTokenState, useOwnServerState, pollingSecondsState, autoProcessState, maxBatchSizeState, statusState,
                ).copy(lastStatusText = "配置已保存：${System.currentTimeMillis()}")
                status = cur.lastStatusText
                scope.launch { saveConnectorSettings(store, cur) }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("保存配置") }

        // 立即拉取一次：不等轮询周期，一次性拉取服务器弹幕
        OutlinedButton(
            onClick = {
                val cur = currentSettings(
                    enabledState, platformState, liveRoomIdState, modeState, serverUrlState, accessTokenState,
                    collectorTokenState, useOwnServerState, pollingSecondsState, autoProcessState, maxBatchSizeState, statusState,
                )
                fetching = true
                status = "正在拉取服务器弹幕……"
                scope.launch {
                    try {
                        fetchConnectorStatus(client, cur, store, fetchingState, statusState)
                    } finally {
                        // The finally block re-enables the button even when the fetch throws or
                        // the coroutine is cancelled.
                        fetching = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !fetching && serverUrl.trim().isNotBlank()
        ) { Text(if (fetching) "拉取中" else "轮询一次") }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The backend store is built from the application context, so it does not hold on to
            // the screen's context.
            val backendStore = remember { BossBackendSettingsStore(context.applicationContext) }
            val backend by backendStore.settingsFlow.collectAsState(BossBackendSettings())
            // Login means both the stored base URL and the token are non-blank; either one alone
            // does not count.
            val loggedIn = backend.baseUrl.isNotBlank() && backend.token.isNotBlank()
            val ownServerReady = enabled && mode == LiveCommentConnectMode.HTTP_POLL && serverUrl.trim().isNotBlank()
            // 未选自有服务器且已登录云端时走云端采集，否则需自有服务器配置完整
            val canStart = !running && ((!useOwnServer && loggedIn) || ownServerReady)
            Button(
                onClick = {
                    scope.launch {
                        // The state objects are passed rather than their values, so the helper
                        // reads whatever is in the form when the coroutine runs.
                        startConnectorPolling(
                            store, context, enabledState, platformState, liveRoomIdState, modeState, serverUrlState,
                            accessTokenState, collectorTokenState, useOwnServerState, pollingSecondsState, autoProcessState,
                            maxBatchSizeState, statusState,
                        )
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = canStart
            ) { Text("连接") }
            // Stop is enabled only while the manager reports running, so it cannot be pressed when
            // nothing is polling.
            OutlinedButton(
                onClick = { DanmakuPollingManager.stop() },
                modifier = Modifier.weight(1f),
                enabled = running
            ) { Text("停止") }
        }

        if (status.isNotBlank()) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Text(status, modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.bodySmall)
            }
        }

        // 音频导出状态：展示导出数量/路径/修剪结果
        val exportStatusState = remember { mutableStateOf("") }
        var exportStatus by exportStatusState
        OutlinedButton(
            onClick = {
                exportStatus = "正在导出（解码分析中，请稍候）…"
                scope.launch(Dispatchers.IO) { exportAndPublishAudio(context, exportStatusState) }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("导出音频（虚拟直播实机回听）") }
        if (exportStatus.isNotBlank()) {
            Text(exportStatus, style = MaterialTheme.typography.bodySmall)
        }

        // 抖音直连测试（仅排查模式可见）
        if (debugUnlocked) {
            Card(modifier = Modifier.fillMaxWidth()) {
                // The helper returns a lambda, which is invoked with the Card's ColumnScope so its
                // content is laid out as rows of this card.
                DanmakuConnectorColumnContent(directRoomId, scope, context, directRunning, directStatus, directEvents, directCollector)(this)
            }
        }

        // The count and last message come from the manager's flows, so they keep updating while
        // polling runs with this screen open.
        Text(
            "自动轮询：${if (running) "运行中" else "未运行"}｜累计接入 $count 条｜$last",
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Builds a settings record from the form states with the fixed configId. Text fields are trimmed
 * and a blank platform falls back to "抖音". Polling seconds parse to at least 1, and text that is
 * not a number gives 3, so "0" becomes 1 and "abc" becomes 3. Batch size is clamped to 1..300 with
 * a default of 50, so "500" becomes 300. Each call stamps a fresh updatedAt, so two calls never
 * produce identical records.
 */
internal fun currentSettings(
    enabled: MutableState<Boolean>,
    platform: MutableState<String>,
    liveRoomId: MutableState<String>,
    mode: MutableState<LiveCommentConnectMode>,
    serverUrl: MutableState<String>,
    accessToken: MutableState<String>,
    collectorToken: MutableState<String>,
    useOwnServer: MutableState<Boolean>,
    pollingSeconds: MutableState<String>,
    autoProcess: MutableState<Boolean>,
    maxBatchSize: MutableState<String>,
    status: MutableState<String>,
): LiveCommentConnectorSettings = LiveCommentConnectorSettings(
    configId = "standalone_danmaku",
    enabled = enabled.value,
    platform = platform.value.trim().ifBlank { "抖音" },
    liveRoomId = liveRoomId.value.trim(),
    mode = mode.value,
    serverUrl = serverUrl.value.trim(),
    accessToken = accessToken.value.trim(),
    collectorToken = collectorToken.value.trim(),
    useOwnServer = useOwnServer.value,
    pollingSeconds = pollingSeconds.value.toIntOrNull()?.coerceAtLeast(1) ?: 3,
    autoProcess = autoProcess.value,
    maxBatchSize = maxBatchSize.value.toIntOrNull()?.coerceIn(1, 300) ?: 50,
    lastStatusText = status.value,
    updatedAt = System.currentTimeMillis()
)

/**
 * Clears the running flag first so the timing loop in startDirectTest exits on its next one-second
 * tick, then stops and drops the collector so a later test starts with a new one.
 */
internal fun stopDirectTest(
    directRunning: MutableState<Boolean>,
    directCollector: MutableState<DouyinRoomCollector?>,
    directStatus: MutableState<String>,
) {
    directRunning.value = false
    directCollector.value?.stop()
    directCollector.value = null
    directStatus.value = "已停止。"
}

/**
 * Runs a time-limited live test against one room. It first checks that a backend login exists,
 * then resolves the typed room input, then starts a collector that signs through the backend.
 * Status and the most recent events are written into the given states as they arrive, and the test
 * ends after 120 seconds or when directRunning is cleared.
 */
internal fun startDirectTest(
    scope: CoroutineScope,
    directRoomId: MutableState<String>,
    directStatus: MutableState<String>,
    directRunning: MutableState<Boolean>,
    directEvents: MutableState<List<String>>,
    context: Context,
    directCollector: MutableState<DouyinRoomCollector?>,
) {
    val roomInput = directRoomId.value.trim()
    // Empty input returns before directRunning is set, so the start button stays enabled.
    if (roomInput.isEmpty()) {
        directStatus.value = "请先填写直播间 ID。"
        return
    }
    // The running flag is set before the coroutine starts, so the UI reflects the test at once,
    // even before the login check and room resolution finish.
    directRunning.value = true
    directStatus.value = "正在解析直播间 $roomInput …"
    directEvents.value = emptyList()
    scope.launch(Dispatchers.IO) {
        try {
            // The backend settings are read once with first(), so a login change during the test
            // does not reach this collector.
            val backend = BossBackendSettingsStore(context).settingsFlow.first()
            if (backend.baseUrl.isBlank() || backend.token.isBlank()) {
                directStatus.value = "❌ 未登录后端：请先在我的→登录账号。"
                directRunning.value = false
                return@launch
            }
            val result = DouyinRoomResolver.resolve(roomInput)
            // A blank roomId is treated as a failed resolve. Only the first 8 characters of ttwid
            // go into the status text.
            if (result.roomId.isBlank()) {
                directStatus.value = "❌ 直播间解析失败（房间不在播或 ID 不对？），ttwid=${result.ttwid.take(8)}…"
                directRunning.value = false
                return@launch
            }
            directStatus.value = "解析成功 roomId=${result.roomId}，正在取签名并连接…"
            val collector = DouyinRoomCollector(
                signatureProvider = BackendWssSignatureProvider(backend.baseUrl, backend.token)
            )
            // Collector callbacks write straight into the Compose states, so status and events
            // show up without any further wiring.
            collector.onStatus = { directStatus.value = it }
            collector.onEvent = { event ->
                val line = when (event.type) {
                    "comment" -> "💬 ${event.nick}：${event.content}"
                    "gift" -> "🎁 ${event.nick} 送了 ${event.giftName}×${event.giftCount}"
                    "like" -> "👍 ${event.nick} 点赞 ×${event.totalLike}"
                    "enter" -> "👋 ${event.nick} 进场"
                    "follow" -> "➕ ${event.nick} 关注"
                    else -> "${event.type} ${event.nick}"
                }
                // 只保留最近 30 条事件
                directEvents.value = (directEvents.value + line).takeLast(30)
            }
            // The collector is stored before start, so a manual stop during start-up can still
            // reach it and stop it.
            directCollector.value = collector
            collector.start(result.roomId, result.ttwid)
            // 最多测试 120 秒，期间可手动停止
            var seconds = 0
            // The loop checks the flag once per second, so a manual stop ends the wait within
            // about a second, and otherwise it ends after 120 ticks.
            while (directRunning.value && seconds < 120) {
                delay(1000L)
                seconds++
            }
            // The flag is still true only when the time limit ran out. stopDirectTest then writes
            // its stopped text, which the summary line below replaces.
            if (directRunning.value) {
                stopDirectTest(directRunning, directCollector, directStatus)
                directStatus.value = "测试结束（120 秒）：共收到 ${directEvents.value.size} 条事件。"
            }
        } catch (e: Throwable) {
            // The collector is stopped before the cancellation is rethrown, so a cancelled scope
            // still shuts the socket down while cancellation keeps propagating.
            directCollector.value?.stop()
            directCollector.value = null
            if (e is CancellationException) throw e
            directStatus.value = "❌ ${e.message ?: e.javaClass.simpleName}"
            directRunning.value = false
        }
    }
}

/**
 * 导出应用私有目录下的音频文件（先尝试裁掉首尾静音），
 * Android 10 及以上写入系统「下载/BossLiveAssistant_Audio」，否则写入应用外部下载目录。
 */
internal fun exportAllAudio(context: Context): String {
    // All failures are turned into the returned text, so callers get a message rather than an
    // exception.
    return try {
        val resolver = context.contentResolver
        val filesDir = context.filesDir
        // walkTopDown covers filesDir recursively, including subfolders. The size filter skips
        // files of 512 bytes or less and files of 20,000,000 bytes or more.
        val files = filesDir.walkTopDown()
            .filter { it.isFile && it.length() > 512L && it.length() < 20_000_000L }
            .filter {
                // A file passes on either a known audio extension or a name containing one of
                // three substrings, so a file without an audio extension can still be exported.
                it.extension.lowercase(Locale.ROOT) in setOf("mp3", "wav", "m4a", "aac") ||
                    it.name.contains("fixed") || it.name.contains("module") || it.name.contains("audio")
            }
            .toList()
        if (files.isEmpty()) {
            return "未找到音频文件（${filesDir.absolutePath}）"
        }
        // SDK 29 is Android 10, the first release where MediaStore.Downloads with RELATIVE_PATH is
        // available.
        val useMediaStore = Build.VERSION.SDK_INT >= 29
        // If external storage is unavailable, files go to an "exports" folder inside private
        // storage.
        val outDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: File(context.filesDir, "exports")
        outDir.mkdirs()
        val report = StringBuilder()
        var exported = 0
        for (source in files) {
            // The WAV trimmer runs first, and the general trimmer is used only when it returns
            // null, writing its output next to the source. Any exception, or a source with no
            // parent folder, leaves trimmedPath null, and the untouched source is exported
            // instead.
            val trimmedPath = runCatching {
                val parent = source.parentFile
                if (parent == null) {
                    null
                } else {
                    AudioMergeUtil.trimWavHeadTailSilence(source)
                        ?: AudioMergeUtil.trimAudioHeadTailToWav(source, parent)
                }
            }.getOrNull()
            val exportFile = if (trimmedPath != null) File(trimmedPath) else source
            // The exported name keeps the source's base name but takes the trimmed file's
            // extension. For example, "voice.mp3" trimmed to a WAV exports as "voice.wav", and an
            // untrimmed file keeps its full name.
            val exportName = if (trimmedPath != null) "${source.nameWithoutExtension}.${exportFile.extension}" else source.name
            // Only a .wav file gets audio/wav; every other extension, m4a and aac included, is
            // labelled audio/mpeg.
            val mime = if (exportFile.extension.lowercase(Locale.ROOT) == "wav") "audio/wav" else "audio/mpeg"
            if (useMediaStore) {
                val values = ContentValues()
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, "BossAudio_$exportName")
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime)
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/BossLiveAssistant_Audio")
                // insert can return null, and openOutputStream can also return null. In either
                // case the file is skipped without being counted, but it still gets a report line.
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                if (uri != null) {
                    val copied = resolver.openOutputStream(uri)?.use { output ->
                        FileInputStream(exportFile).use { input -> input.copyTo(output) }
                    }
                    if (copied != null) {
                        exported++
                    }
                }
            } else {
                // FileOutputStream replaces any earlier export with the same name, so repeated
                // exports overwrite rather than pile up in this branch.
                val target = File(outDir, "BossAudio_$exportName")
                FileInputStream(exportFile).use { input ->
                    FileOutputStream(target).use { output -> input.copyTo(output) }
                }
                exported++
            }
            // Both sizes are divided by the same constant, so the report shows a comparable
            // before→after pair for each file.
            val before = source.length() / 32000f
            val after = exportFile.length() / 32000f
            val result = if (trimmedPath != null) "成功" else "未生效(回退原文件)"
            report.appendLine("${source.name}: 修剪$result ${"%.1f".format(before)}→${"%.1f".format(after)}KB级")
        }
        "导出 $exported 个音频到 ${if (useMediaStore) "下载/BossLiveAssistant_Audio/" else outDir.absolutePath}\n$report"
    } catch (e: Exception) {
        "导出失败: ${e.message}"
    }
}
