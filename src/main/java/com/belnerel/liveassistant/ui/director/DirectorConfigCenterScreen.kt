/*
 * Edits one director config. It settles which config to show (an explicit id, else the catalog's
 * current one) and seeds default modules for a config that has none. Its tabs route to the
 * basic-settings panel, or to module script panels, the comment-reply test, fixed-audio generation
 * and timed-broadcast texts. Data is read from local stores as flows collected into Compose state.
 * Edits go back through a store's save or upsert, and the panels redraw from those flows. Helpers
 * below resolve live-room share texts through the backend, choose the base revision for a push,
 * and merge scripts pulled from the backend into the local modules.
 */
package com.belnerel.liveassistant.ui.director

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.DirectorBasicSettingsStore
import com.belnerel.liveassistant.data.local.DirectorConfigCatalogStore
import com.belnerel.liveassistant.data.local.DirectorConfigRecord
import com.belnerel.liveassistant.data.local.DirectorSyncRevisionStore
import com.belnerel.liveassistant.data.local.DirectorTtsModuleStore
import com.belnerel.liveassistant.data.local.historyKeeping
import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.BossBackendHttpException
import com.belnerel.liveassistant.data.remote.dto.BossBackendLiveRoomResolveRequest
import com.belnerel.liveassistant.data.remote.dto.BossBackendLiveRoomResolveResponse
import com.belnerel.liveassistant.data.remote.dto.BossRoleProfile
import com.belnerel.liveassistant.data.remote.dto.BossRoleProfileInput
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsItemMode
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleType
import com.belnerel.liveassistant.domain.tts.DirectorTtsModuleDefaults
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

/** The editor tabs of the config center and the modules each one lists. */
private val DIRECTOR_EDITOR_TABS = listOf(
    DirectorEditorTab("basic", "基础设置"),
    DirectorEditorTab("cold", "冷场话术", listOf("cold_scene")),
    DirectorEditorTab("comment", "弹幕回复", listOf("comment_keyword", "comment_latest")),
    DirectorEditorTab("modules", "互动模块", listOf("welcome", "like", "follow", "timed_broadcast")),
    DirectorEditorTab("customer", "客户场景", listOf("closing_deal", "product_explain")),
)

/** Backend field name of each pushed module, as pushToBackend sends them. */
private val BACKEND_MODULE_FIELDS = mapOf(
    "cold_scene" to "coldScene",
    "welcome" to "welcome",
    "like" to "like",
    "follow" to "follow",
    "closing_deal" to "salesPush",
    "timed_broadcast" to "timed",
    "comment_keyword" to "keywordReply",
)

/**
 * The config center of one director config: its basic settings, the scripts of its modules by tab,
 * and the push to / pull from the backend. initialConfigId and initialSelectedTabKey are starting
 * values; the current choices go back through onConfigIdResolved and onSelectedTabKeyChanged.
 */
@Composable
fun DirectorConfigCenterScreen(
    initialConfigId: String,
    initialSelectedTabKey: String,
    onConfigIdResolved: (String) -> Unit,
    onSelectedTabKeyChanged: (String) -> Unit,
    onBack: () -> Unit,
    onOpenRuleManager: (DirectorRuleManagerMode, String) -> Unit,
    onOpenWordPackManager: (String, String) -> Unit,
    onOpenColdSpeechPackManager: (String) -> Unit,
    onOpenContentFactory: (String) -> Unit,
    onOpenTtsAudioCenter: () -> Unit,
    onAutoSaveCurrentConfig: (DirectorConfig, DirectorBasicSettings) -> Unit,
    onSaveBeforeLeave: (DirectorConfig) -> Unit,
    pendingShareText: String,
    onConsumePendingShareText: () -> Unit,
    fromQuickStartGuide: Boolean,
    onOpenGlobalVoiceSettings: () -> Unit,
    onOpenGlobalSpeechPacks: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each store is built once per composition and shared by the buttons, effects and panels
    // below.
    val catalogStore = remember { DirectorConfigCatalogStore(context) }
    val directorBasicSettingsStore = remember { DirectorBasicSettingsStore(context) }
    val directorTtsModuleStore = remember { DirectorTtsModuleStore(context) }
    val revisionStore = remember { DirectorSyncRevisionStore(context) }
    val bossBackendSettingsStore = remember { BossBackendSettingsStore(context) }
    // Kept as State rather than unwrapped, so panels and coroutines read .value when they act and
    // see the latest backend address and token.
    val bossBackendSettings = bossBackendSettingsStore.settingsFlow.collectAsState(initial = BossBackendSettings())
    // null means the catalog has not been read yet, which the screen shows as loading. An empty
    // list means it was read and holds nothing.
    val records by catalogStore.recordsFlow.collectAsState(initial = null)
    val currentRecord by catalogStore.currentRecordFlow.collectAsState(initial = null)
    // An explicit id wins; without one the catalog's current config is opened.
    val configId = initialConfigId.ifBlank { currentRecord?.configId.orEmpty() }
    // null while the catalog is loading, when configId is blank, or when no record has this id.
    val currentCatalogRecord = records?.firstOrNull { it.configId == configId }
    // Passed on as State, so pushes and panels read the modules stored at the moment they act
    // rather than at composition.
    val directorModules = directorTtsModuleStore.modulesFlow(configId).collectAsState(initial = emptyList())
    val allBasicSettings by directorBasicSettingsStore.settingsFlow.collectAsState(initial = emptyList())
    // One feedback line shared by the push and pull buttons and by the push that follows a
    // basic-settings save; the latest message wins.
    val directorSyncFeedback = remember { mutableStateOf("") }
    // Built with the application context, so the repository does not hold the screen's context.
    val fixedAudioRepo = remember { FixedModuleAudioGenerationRepository(context.applicationContext) }
    // An unknown starting key falls back to "basic"; for example "foo" opens the basic tab. The
    // value is remembered without a key, so a later change to initialSelectedTabKey is ignored.
    var selectedTabKey by remember {
        mutableStateOf(initialSelectedTabKey.takeIf { key -> DIRECTOR_EDITOR_TABS.any { it.key == key } } ?: "basic")
    }

    // Reports each newly resolved id once. A blank id is never reported.
    LaunchedEffect(configId) {
        if (configId.isNotBlank()) onConfigIdResolved(configId)
    }
    // A config opened for the first time gets the default modules built from its texts.
    LaunchedEffect(currentCatalogRecord?.configId) {
        // Waits until the record exists. Keying on the record's id runs the check once per config
        // instead of on every change to the record.
        val record = currentCatalogRecord ?: return@LaunchedEffect
        // Only a config with no saved modules is seeded. Modules the user already has are never
        // replaced by the defaults.
        if (directorTtsModuleStore.modulesFlow(record.configId).first().isEmpty()) {
            directorTtsModuleStore.saveModules(record.configId, DirectorTtsModuleDefaults.buildDefaultModules(record.config))
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("导播配置中心", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        // When the record is known, its config goes to onSaveBeforeLeave before navigating back.
        OutlinedButton(
            onClick = {
                currentCatalogRecord?.let { onSaveBeforeLeave(it.config) }
                onBack()
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("返回") }
        // Ends the column while the catalog loads, so only the title and back button are drawn.
        if (records == null) {
            Text("正在读取导播方案…")
            return@Column
        }
        // Also reached when no id was given and the catalog has no current record.
        if (currentCatalogRecord == null) {
            Text("没有找到这套导播方案，请先在「直播配置」里创建或选择一套。")
            return@Column
        }
        val config = currentCatalogRecord.config
        // Made once per config: a new one on every recomposition would reset the panel's fields.
        val freshBasicSettings = remember(config.id) { DirectorBasicSettings(configId = config.id) }
        // Uses the remembered defaults until settings for this config have been stored.
        val basicSettings = allBasicSettings.firstOrNull { it.configId == config.id } ?: freshBasicSettings
        Text(config.configName, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        // The quick-start card appears only when the screen was opened from the guide.
        if (fromQuickStartGuide) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("快速开始：确认音色和话术包后即可开播。", style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = onOpenGlobalVoiceSettings) { Text("音色设置") }
                        OutlinedButton(onClick = onOpenGlobalSpeechPacks) { Text("全部话术包") }
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The push gets the module State, not a copy, so it sends the modules stored when it
            // runs. Its outcome is written to the shared feedback line.
            OutlinedButton(onClick = {
                scope.launch {
                    pushToBackend(bossBackendSettingsStore, config, directorSyncFeedback, revisionStore, directorModules)
                }
            }) { Text("上传话术到后台") }
            OutlinedButton(onClick = {
                scope.launch {
                    // The pull gets the module, revision and catalog stores together with the
                    // current record and the shared feedback line.
                    pullLatestScripts(
                        config, directorSyncFeedback, bossBackendSettings, directorTtsModuleStore, revisionStore,
                        currentCatalogRecord, catalogStore,
                    )
                }
            }) { Text("拉取后台话术") }
        }
        if (directorSyncFeedback.value.isNotBlank()) {
            Text(directorSyncFeedback.value, style = MaterialTheme.typography.bodySmall)
        }
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The selected tab is drawn as a filled button whose click does nothing. The others
            // switch tabs and report the new key to the caller.
            DIRECTOR_EDITOR_TABS.forEach { tab ->
                if (tab.key == selectedTabKey) {
                    Button(onClick = {}) { Text(tab.title) }
                } else {
                    OutlinedButton(onClick = {
                        selectedTabKey = tab.key
                        onSelectedTabKeyChanged(tab.key)
                    }) { Text(tab.title) }
                }
            }
        }
        // first cannot fail here: the selected key starts as a known key and only ever takes keys
        // from the same list.
        val tab = DIRECTOR_EDITOR_TABS.first { it.key == selectedTabKey }
        // Each module save upserts that one module under the config id in a new coroutine. The
        // panels redraw from the store's module flow, not from the value passed here.
        val onSaveModule: (DirectorTtsModuleConfig) -> Unit = { module ->
            scope.launch { directorTtsModuleStore.upsertModule(config.id, module) }
        }
        // The basic tab gets its own panel; every other tab shares the generic layout below.
        when (tab.key) {
            "basic" -> BasicSettingsPanel(
                config = config,
                basicSettings = basicSettings,
                currentCatalogRecord = currentCatalogRecord,
                catalogStore = catalogStore,
                directorBasicSettingsStore = directorBasicSettingsStore,
                directorModules = directorModules,
                bossBackendSettings = bossBackendSettings,
                directorSyncFeedback = directorSyncFeedback,
                revisionStore = revisionStore,
                bossBackendSettingsStore = bossBackendSettingsStore,
                pendingShareText = pendingShareText,
                onConsumePendingShareText = onConsumePendingShareText,
                onOpenTtsAudioCenter = onOpenTtsAudioCenter,
                onAutoSaveCurrentConfig = onAutoSaveCurrentConfig,
            )
            else -> {
                // Tab-specific buttons. The "modules" tab has none, since the when has no branch
                // for it.
                when (tab.key) {
                    "cold" -> OutlinedButton(onClick = { onOpenColdSpeechPackManager(config.id) }) { Text("冷场话术包") }
                    "comment" -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { onOpenRuleManager(DirectorRuleManagerMode.KEYWORD, config.id) }) { Text("关键词回复规则") }
                        OutlinedButton(onClick = { onOpenRuleManager(DirectorRuleManagerMode.IGNORE, config.id) }) { Text("屏蔽词") }
                    }
                    "customer" -> OutlinedButton(onClick = { onOpenContentFactory(config.id) }) { Text("内容工厂") }
                }
                if (tab.key == "comment") {
                    // The test panel gets the module list as stored at this composition.
                    DirectorCommentReplyTestPanel(basicSettings, directorModules.value)
                }
                if (tab.key == "cold") {
                    FixedAudioGenerationBlock(config.id, directorModules.value, fixedAudioRepo, onSaveModule)
                }
                if (tab.key == "modules") {
                    // Timed-broadcast texts are saved on the config record in the catalog, not in
                    // the module store.
                    TimerStatsPanel(config, bossBackendSettings.value) { updated ->
                        scope.launch { catalogStore.upsert(currentCatalogRecord.copy(config = updated)) }
                    }
                }
                // Module panels follow the tab's key order, and a key with no stored module is
                // skipped. closing_deal gets the customer-scene panel; every other module,
                // including timed_broadcast, gets the generic scripts panel.
                tab.moduleKeys.forEach { key ->
                    directorModules.value.firstOrNull { it.moduleKey == key }?.let { module ->
                        if (module.moduleKey == "closing_deal") CustomerSceneModulePanel(
                            module = module,
                            configId = config.id,
                            backendSettings = bossBackendSettings.value,
                            fixedAudioRepo = fixedAudioRepo,
                            onSaveModule = onSaveModule,
                            refreshPromoBackend = {},
                        ) else ModuleScriptsPanel(
                            module = module,
                            configId = config.id,
                            backendSettings = bossBackendSettings.value,
                            fixedAudioRepo = fixedAudioRepo,
                            onSaveModule = onSaveModule,
                            onOpenWordPackManager = { onOpenWordPackManager(config.id, module.moduleKey) },
                        )
                    }
                }
            }
        }
    }
}

/** 基础设置面板：直播间、分享链接识别、音色与角色描述。 */
@Composable
private fun BasicSettingsPanel(
    config: DirectorConfig,
    basicSettings: DirectorBasicSettings,
    currentCatalogRecord: DirectorConfigRecord,
    catalogStore: DirectorConfigCatalogStore,
    directorBasicSettingsStore: DirectorBasicSettingsStore,
    directorModules: State<List<DirectorTtsModuleConfig>>,
    bossBackendSettings: State<BossBackendSettings>,
    directorSyncFeedback: MutableState<String>,
    revisionStore: DirectorSyncRevisionStore,
    bossBackendSettingsStore: BossBackendSettingsStore,
    pendingShareText: String,
    onConsumePendingShareText: () -> Unit,
    onOpenTtsAudioCenter: () -> Unit,
    onAutoSaveCurrentConfig: (DirectorConfig, DirectorBasicSettings) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One backend client per panel, reused for the role-profile read and save.
    val client = remember { BossBackendClient() }
    // The fields start from the stored values and are keyed on them, so a save or pull refreshes them.
    val roomName = remember(config) { mutableStateOf(config.roomName) }
    val roleDescription = remember(config) { mutableStateOf(config.roleDescription) }
    val platformName = remember(basicSettings) { mutableStateOf(basicSettings.platformName) }
    val shareText = remember(basicSettings) { mutableStateOf(basicSettings.liveRoomShareUrl) }
    // The room ids are nullable here and become "" when saved.
    val liveRoomId = remember(basicSettings) { mutableStateOf<String?>(basicSettings.liveRoomId) }
    val liveRoomInternalId = remember(basicSettings) { mutableStateOf<String?>(basicSettings.liveRoomInternalId) }
    val liveRoomTitle = remember(basicSettings) { mutableStateOf(basicSettings.liveRoomTitle) }
    val anchorName = remember(basicSettings) { mutableStateOf(basicSettings.liveRoomAnchorName) }
    val liveStatus = remember(basicSettings) { mutableStateOf(basicSettings.liveRoomStatus) }
    val roleRuleVersion = remember(basicSettings) { mutableStateOf(basicSettings.roleRuleVersion) }
    val showRoleEditor = remember { mutableStateOf(false) }
    val showRoleHistory = remember { mutableStateOf(false) }
    val roleRegenerationFeedback = remember { mutableStateOf<String?>(null) }
    val roleRegenerating = remember { mutableStateOf(false) }
    // The backend role profile of this config: read on opening, AI-generated, saved.
    val roleProfileLoading = remember { mutableStateOf(false) }
    val roleProfileFeedback = remember { mutableStateOf("") }
    // The profile fields are keyed only on the config id. Switching config empties them until the
    // read below fills them.
    val roleName = remember(config.id) { mutableStateOf("") }
    val speakingStyle = remember(config.id) { mutableStateOf("") }
    val businessBackground = remember(config.id) { mutableStateOf("") }
    val targetAudience = remember(config.id) { mutableStateOf("") }
    val riskConstraints = remember(config.id) { mutableStateOf("") }
    val roleProfile = remember(config.id) { mutableStateOf<BossRoleProfile?>(null) }
    // Runs again when the config or the token changes. Nothing is read without a token. A failed
    // read, or a profile with exists false, leaves the fields as they were.
    LaunchedEffect(config.id, bossBackendSettings.value.token) {
        val settings = bossBackendSettings.value
        if (settings.token.isBlank()) return@LaunchedEffect
        client.roleProfileGet(settings.baseUrl, settings.token, config.id).onSuccess { profile ->
            if (!profile.exists) return@onSuccess
            roleProfile.value = profile
            roleName.value = profile.roleName
            speakingStyle.value = profile.speakingStyle
            businessBackground.value = profile.businessBackground
            targetAudience.value = profile.targetAudience
            riskConstraints.value = profile.riskConstraints
        }
    }
    val resolveError = remember { mutableStateOf<String?>(null) }
    val isResolving = remember { mutableStateOf(false) }
    val resolveResult = remember { mutableStateOf<BossBackendLiveRoomResolveResponse?>(null) }
    // One action shared by the button and the pending-share effect; each call launches its own
    // resolve in the panel's scope.
    val resolveShareText: () -> Unit = {
        scope.launch {
            resolveShareTextAction(
                shareText, bossBackendSettings.value, client, config, resolveError, isResolving, resolveResult,
                liveRoomId, liveRoomInternalId, liveRoomTitle, anchorName, liveStatus, platformName, roomName,
            )
        }
    }
    // Text shared into the app lands here and is resolved at once.
    LaunchedEffect(pendingShareText) {
        // The text is consumed before the resolve starts. If the caller then passes a blank text,
        // the effect runs again and does nothing.
        if (pendingShareText.isNotBlank()) {
            shareText.value = pendingShareText
            onConsumePendingShareText()
            resolveShareText()
        }
    }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("直播间", fontWeight = FontWeight.Bold)
            OutlinedTextField(
                value = roomName.value,
                onValueChange = { roomName.value = it },
                label = { Text("直播间名称") },
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = shareText.value,
                onValueChange = { shareText.value = it },
                label = { Text("抖音直播间分享链接") },
                modifier = Modifier.fillMaxWidth()
            )
            // Disabled while a resolve is running or the share field is blank.
            Button(
                onClick = resolveShareText,
                enabled = !isResolving.value && shareText.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (isResolving.value) "识别中…" else "识别直播间") }
            resolveError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The room details appear only after a live room id is known, whether stored or just
            // resolved.
            if (!liveRoomId.value.isNullOrBlank()) {
                Text("直播间号：${liveRoomId.value}")
                Text("直播间标题：${liveRoomTitle.value.ifBlank { "-" }}")
                Text("主播：${anchorName.value.ifBlank { "未知" }}")
            }
        }
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("音色", fontWeight = FontWeight.Bold)
            // Shows the stored voice name, not local state; it changes only after a voice is
            // chosen in the audio center and saved.
            Text("当前音色：${basicSettings.voiceName.ifBlank { "未选择" }}")
            OutlinedButton(onClick = onOpenTtsAudioCenter) { Text("选择音色") }
        }
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("角色描述", fontWeight = FontWeight.Bold)
                OutlinedButton(onClick = { showRoleEditor.value = !showRoleEditor.value }) { RoleEditorToggleLabel(showRoleEditor) }
            }
            // Shows the local version, which can change before anything is saved.
            Text("规则版本 V${roleRuleVersion.value}", style = MaterialTheme.typography.bodySmall)
            if (showRoleEditor.value) {
                OutlinedTextField(
                    value = roleDescription.value,
                    onValueChange = { roleDescription.value = it },
                    modifier = Modifier.fillMaxWidth()
                )
            } else {
                // The collapsed view shows at most the first 160 characters, or 未填写 when the role
                // text is blank.
                Text(roleDescription.value.take(160).ifBlank { "未填写" }, style = MaterialTheme.typography.bodySmall)
                OutlinedButton(onClick = { showRoleEditor.value = true }) { EditRoleButtonLabel(showRoleEditor) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The busy flag is set before launching, so the button is disabled at once and a
                // second regeneration cannot be started from it.
                OutlinedButton(
                    onClick = {
                        roleRegenerating.value = true
                        scope.launch {
                            regenerateRoleDescription(
                                { regenerateRoleAction(context, config) }, config, roleDescription, roleRuleVersion,
                                showRoleEditor, roleRegenerationFeedback, roleRegenerating,
                            )
                        }
                    },
                    enabled = !roleRegenerating.value
                ) { Text(if (roleRegenerating.value) "生成中…" else "重新生成完整规则") }
                OutlinedButton(onClick = { showRoleHistory.value = !showRoleHistory.value }) {
                    RoleHistoryButtonLabel(basicSettings, showRoleHistory)
                }
            }
            roleRegenerationFeedback.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            if (showRoleHistory.value) {
                // asReversed shows the stored history in reverse order without copying it.
                basicSettings.roleHistory.asReversed().forEach { version ->
                    Card(modifier = Modifier.fillMaxWidth()) {
                        with(DirectorVersionCard(version, roleDescription, roleRuleVersion, basicSettings, showRoleEditor)) { Content() }
                    }
                }
            }
        }
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("角色简介", fontWeight = FontWeight.Bold)
            // Each of the five fields is built from a label and state pair and writes straight
            // into its state.
            listOf(
                "角色名称" to roleName, "说话风格" to speakingStyle, "目标人群" to targetAudience,
                "业务背景" to businessBackground, "风险约束" to riskConstraints,
            ).forEach { (label, field) ->
                OutlinedTextField(
                    value = field.value,
                    onValueChange = { field.value = it },
                    label = { Text(label) },
                    modifier = Modifier.fillMaxWidth()
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = {
                        scope.launch {
                            // The generation gets the states it reads and fills, together with the
                            // settings as they are at click time.
                            generateRoleProfile(
                                client, bossBackendSettings.value, config.id, roleProfileLoading, speakingStyle, targetAudience,
                                riskConstraints, context, roleName, roleDescription, businessBackground,
                            )
                        }
                    },
                    enabled = !roleProfileLoading.value
                ) { Text(if (roleProfileLoading.value) "生成中…" else "AI 生成角色简介") }
                // productContext and factConstraints cannot be edited here. They come from the
                // last loaded or saved profile, or are blank when there is none.
                OutlinedButton(
                    onClick = {
                        val settings = bossBackendSettings.value
                        val input = BossRoleProfileInput(
                            roleName.value, roleDescription.value.trim(), speakingStyle.value, businessBackground.value,
                            roleProfile.value?.productContext.orEmpty(), targetAudience.value,
                            roleProfile.value?.factConstraints.orEmpty(), riskConstraints.value,
                        )
                        scope.launch {
                            // On success the returned profile replaces the held one, so the next
                            // save reuses its productContext and factConstraints.
                            client.roleProfileSave(settings.baseUrl, settings.token, config.id, input).onSuccess {
                                roleProfile.value = it
                                roleProfileFeedback.value = "角色简介已保存到后台。"
                            }.onFailure { roleProfileFeedback.value = "保存失败：${it.message ?: "未知错误"}" }
                        }
                    },
                    enabled = !roleProfileLoading.value
                ) { Text("保存角色简介") }
            }
            if (roleProfileFeedback.value.isNotBlank()) Text(roleProfileFeedback.value, style = MaterialTheme.typography.bodySmall)
        }
    }
    // Only a role text that differs after trimming both sides counts as changed. When it changes,
    // the new version is the higher of the local version and the stored version plus one: stored 3
    // with local 3 gives 4, and local 5 gives 5. resolveResult is null unless a resolve succeeded
    // in this panel, and then the canonical URL, resolve time and resolve status keep their stored
    // values.
    Button(
        onClick = {
            val result = resolveResult.value
            val updatedConfig = config.copy(roomName = roomName.value.trim(), roleDescription = roleDescription.value.trim())
            // A changed role is saved as a new rule version; the text it replaces goes into the history.
            val previousRole = config.roleDescription.trim()
            val roleSettings = if (updatedConfig.roleDescription == previousRole) basicSettings else basicSettings.copy(
                roleRuleVersion = maxOf(roleRuleVersion.value, basicSettings.roleRuleVersion + 1),
                roleRuleUpdatedAt = System.currentTimeMillis(),
                roleRuleUpdatedBy = "本机用户",
                roleHistory = basicSettings.historyKeeping(previousRole, config.updatedAt),
            )
            val updatedBasicSettings = roleSettings.copy(
                platformName = platformName.value,
                liveRoomId = liveRoomId.value.orEmpty(),
                liveRoomInternalId = liveRoomInternalId.value.orEmpty(),
                liveRoomShareUrl = shareText.value.trim(),
                liveRoomCanonicalUrl = result?.canonicalUrl ?: basicSettings.liveRoomCanonicalUrl,
                liveRoomTitle = liveRoomTitle.value,
                liveRoomAnchorName = anchorName.value,
                liveRoomStatus = liveStatus.value,
                liveRoomResolvedAt = result?.resolvedAt ?: basicSettings.liveRoomResolvedAt,
                liveRoomResolveStatus = result?.resolveStatus ?: basicSettings.liveRoomResolveStatus,
                updatedAt = System.currentTimeMillis(),
            )
            scope.launch {
                // The save gets a callback that receives the synced config.
                // onAutoSaveCurrentConfig is called only after this call returns.
                saveBasicSettings(
                    currentCatalogRecord,
                    directorBasicSettingsStore,
                    updatedBasicSettings,
                    { _, syncedConfig ->
                        // Only a signed-in app syncs; the push reads the stored modules itself.
                        if (bossBackendSettings.value.token.isNotBlank()) {
                            // The push runs in its own coroutine, so the save flow does not wait
                            // for the network.
                            scope.launch {
                                pushToBackend(bossBackendSettingsStore, syncedConfig, directorSyncFeedback, revisionStore, directorModules)
                            }
                        }
                    },
                    updatedConfig,
                    context,
                    catalogStore,
                    directorModules,
                )
                onAutoSaveCurrentConfig(updatedConfig, updatedBasicSettings)
            }
        },
        modifier = Modifier.fillMaxWidth()
    ) { Text("保存基础设置") }
}

/**
 * One module's scripts: the items with edit, audio and delete, a field to add one, and an import of
 * the lines of a picked text file.
 */
@Composable
private fun ModuleScriptsPanel(
    module: DirectorTtsModuleConfig,
    configId: String,
    backendSettings: BossBackendSettings,
    fixedAudioRepo: FixedModuleAudioGenerationRepository,
    onSaveModule: (DirectorTtsModuleConfig) -> Unit,
    onOpenWordPackManager: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every edit, audio and import state is keyed on the module key, so each module's panel keeps
    // its own state.
    var newText by remember(module.moduleKey) { mutableStateOf("") }
    val editingItem = remember(module.moduleKey) { mutableStateOf<DirectorTtsModuleItem?>(null) }
    val editText = remember(module.moduleKey) { mutableStateOf("") }
    val editSaving = remember(module.moduleKey) { mutableStateOf(false) }
    val editMessage = remember(module.moduleKey) { mutableStateOf("") }
    val audioBusy = remember(module.moduleKey) { mutableStateOf(false) }
    val audioMessage = remember(module.moduleKey) { mutableStateOf("") }
    val audioFailed = remember(module.moduleKey) { mutableStateOf(false) }
    // Keyword replies carry keywords too; they are added and edited in the rule manager.
    val editable = module.moduleType != DirectorTtsModuleType.KEYWORD_AUDIO
    val isFixedAudioModule = module.moduleType == DirectorTtsModuleType.FIXED_AUDIO
    // Reads every line of the picked file. A cancelled pick gives a null uri and no message; only
    // a failed read shows one. The lines are handed on as read, without trimming or filtering.
    val pickLines = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val lines = uri?.let { picked ->
            runCatching { context.contentResolver.openInputStream(picked)?.bufferedReader()?.use { it.readLines() } }.getOrNull()
        }
        if (lines == null) {
            if (uri != null) audioMessage.value = "读取文件失败，请换一个文本文件。"
        } else {
            ModuleItemsPickedAction(scope, module, onSaveModule, audioBusy, audioMessage, fixedAudioRepo, configId)(lines)
        }
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The count is of all items, including items that cannot be edited here.
                Text("${module.moduleTitle}（${module.items.size} 条）", fontWeight = FontWeight.Bold)
                OutlinedButton(onClick = onOpenWordPackManager) { Text("话术包") }
                if (editable) OutlinedButton(onClick = { pickLines.launch("text/*") }, enabled = !audioBusy.value) { Text("从文件导入") }
            }
            // Sorted by sortIndex for display only; the stored order is not changed.
            module.items.sortedBy { it.sortIndex }.forEach { item ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(item.displayText, modifier = Modifier.weight(1f))
                    // editingItem holds one item, so opening an edit closes any other open editor
                    // and discards its text.
                    if (editable) OutlinedButton(onClick = {
                        editingItem.value = item
                        editText.value = item.displayText
                        editMessage.value = ""
                    }) { Text("修改") }
                    // Audio generation is offered only in fixed-audio modules and is disabled
                    // while any audio job of this panel runs.
                    if (isFixedAudioModule) OutlinedButton(
                        onClick = {
                            TtsModuleItemAction(scope, backendSettings, configId, module, audioBusy, audioMessage, audioFailed, onSaveModule)(item)
                        },
                        enabled = !audioBusy.value
                    ) { Text("生成语音") }
                    // Deletes by id and saves at once, with no confirmation. The remaining items
                    // keep their sortIndex values.
                    OutlinedButton(onClick = {
                        onSaveModule(module.copy(items = module.items.filterNot { it.id == item.id }))
                    }) { Text("删除") }
                }
                if (editingItem.value?.id == item.id) {
                    OutlinedTextField(
                        value = editText.value,
                        onValueChange = { editText.value = it },
                        label = { Text("修改话术") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            onClick = {
                                editSaving.value = true
                                editMessage.value = ""
                                scope.launch {
                                    // The backend script type is looked up by module key, giving a
                                    // blank type for a key that is not in BACKEND_SCRIPT_TYPES.
                                    // The item text action's invoke is passed as the local save
                                    // step.
                                    saveScriptItemEdit(
                                        backendSettings, configId, BACKEND_SCRIPT_TYPES[module.moduleKey].orEmpty(), item,
                                        ModuleItemTextAction(module, onSaveModule, scope, fixedAudioRepo, configId, audioBusy, audioMessage)::invoke,
                                        module.items, editText, editingItem, null, editMessage, editSaving,
                                    )
                                }
                            },
                            enabled = !editSaving.value && editText.value.isNotBlank()
                        ) { ScriptItemSaveButtonLabel(editSaving) }
                        OutlinedButton(onClick = { editingItem.value = null }) { Text("取消") }
                    }
                    if (editMessage.value.isNotBlank()) Text(editMessage.value, color = MaterialTheme.colorScheme.error)
                }
            }
            if (audioMessage.value.isNotBlank()) {
                Text(audioMessage.value, color = if (audioFailed.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
            }
            if (editable) {
                OutlinedTextField(
                    value = newText,
                    onValueChange = { newText = it },
                    label = { Text("新增${module.moduleTitle}话术") },
                    modifier = Modifier.fillMaxWidth()
                )
                // The new index is the highest sortIndex plus one: indexes 1, 2, 5 give 6, and an
                // empty module gives 1.
                Button(
                    onClick = {
                        val nextIdx = (module.items.maxOfOrNull { it.sortIndex } ?: 0) + 1
                        val item = buildNewScriptItem(newText.trim(), nextIdx, module.moduleType == DirectorTtsModuleType.FIXED_AUDIO)
                        onSaveModule(module.copy(items = module.items + item))
                        newText = ""
                    },
                    enabled = newText.isNotBlank()
                ) { Text("添加话术") }
            }
        }
    }
}

/** The timed-broadcast texts of the config: one added by hand, or the lines of a picked text file. */
@Composable
private fun TimerStatsPanel(
    config: DirectorConfig,
    backendSettings: BossBackendSettings,
    onSaveStatsConfig: (DirectorConfig) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val newText = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val feedback = remember { mutableStateOf("") }
    val showSheet = remember { mutableStateOf(false) }
    // Rebuilt on every recomposition with the current texts. The launcher runs the latest
    // callback, so an import works from the texts current when the file arrives.
    val importLines = DirectorItemsImportAction(
        scope, config.statsTexts, onSaveStatsConfig, config, backendSettings, saving, feedback, showSheet, {},
    )
    // A cancelled pick or a failed read does nothing and shows no message.
    val pickLines = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { picked ->
            runCatching { context.contentResolver.openInputStream(picked)?.bufferedReader()?.use { it.readLines() } }.getOrNull()
        }?.let { importLines(it) }
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("定时播报话术（${config.statsTexts.size} 条）", fontWeight = FontWeight.Bold)
                OutlinedButton(onClick = { pickLines.launch("text/*") }, enabled = !saving.value) { Text("导入定时播报") }
            }
            // The texts are shown in their stored order.
            config.statsTexts.forEach { Text(it) }
            OutlinedTextField(
                value = newText.value,
                onValueChange = { newText.value = it },
                label = { Text("新增定时播报话术") },
                modifier = Modifier.fillMaxWidth()
            )
            // The action gets the untyped text without trimming, and the field is cleared at once,
            // before any save finishes.
            Button(
                onClick = {
                    DirectorItemImportAction(
                        scope, config.statsTexts, onSaveStatsConfig, config, backendSettings, saving, feedback, showSheet, {},
                    )(newText.value)
                    newText.value = ""
                },
                enabled = !saving.value && newText.value.isNotBlank()
            ) { Text("添加定时播报") }
            if (feedback.value.isNotBlank()) Text(feedback.value, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * A new script item: a fixed-audio item for a fixed-audio module (its audio generated later),
 * otherwise an item spoken by full TTS.
 */
internal fun buildNewScriptItem(text: String, sortIndex: Int, isFixedAudioModule: Boolean): DirectorTtsModuleItem =
    DirectorTtsModuleItem(
        id = UUID.randomUUID().toString(),
        mode = if (isFixedAudioModule) DirectorTtsItemMode.FIXED_AUDIO else DirectorTtsItemMode.FULL_TTS,
        text = text,
        templateText = if (isFixedAudioModule) "" else text,
        sortIndex = sortIndex,
    )

/** 基础设置面板：按分享文本向后台解析直播间，写回各字段。 */
internal suspend fun directorBasicSettingsPanelResolveShareText(
    shareText: String,
    settings: BossBackendSettings,
    client: BossBackendClient,
    config: DirectorConfig,
    resolveError: MutableState<String?>,
    isResolving: MutableState<Boolean>,
    resolveResult: MutableState<BossBackendLiveRoomResolveResponse?>,
    liveRoomId: MutableState<String?>,
    liveRoomInternalId: MutableState<String?>,
    liveRoomTitle: MutableState<String>,
    anchorName: MutableState<String>,
    liveStatus: MutableState<String>,
    platformName: MutableState<String>,
    roomName: MutableState<String>,
) {
    // The old error is cleared first. A failed request leaves the earlier room fields as they
    // were.
    resolveError.value = null
    // The platform comes from the panel's platform field, and the share text is sent without
    // trimming.
    requestLiveRoom(client, settings, BossBackendLiveRoomResolveRequest(platformName.value, shareText, config.id), isResolving) {
        resolveError.value = it
    }?.let { response ->
        resolveResult.value = response
        liveRoomId.value = response.liveRoomId
        liveRoomInternalId.value = response.internalRoomId
        liveRoomTitle.value = response.roomTitle
        anchorName.value = response.anchorName
        liveStatus.value = response.liveStatus
        // The room name follows a returned title; without one the typed name stays.
        if (response.roomTitle.isNotBlank()) roomName.value = response.roomTitle
    }
}

/** Resolves the share text into the room id fields; the web id falls back to the live room id. */
internal suspend fun resolveLiveRoom(
    settings: BossBackendSettings,
    client: BossBackendClient,
    config: DirectorConfig,
    shareText: MutableState<String>,
    resolveError: MutableState<String>,
    isResolving: MutableState<Boolean>,
    resolveResult: MutableState<BossBackendLiveRoomResolveResponse?>,
    liveRoomId: MutableState<String>,
    internalRoomId: MutableState<String>,
    webRoomId: MutableState<String>,
    roomIdSource: MutableState<String>,
    liveRoomTitle: MutableState<String>,
    anchorName: MutableState<String>,
    liveStatus: MutableState<String>,
) {
    // Here the error state is a non-null String, and "" means no error.
    resolveError.value = ""
    // The share text is trimmed, and the platform is fixed to 抖音 whatever was chosen elsewhere.
    requestLiveRoom(client, settings, BossBackendLiveRoomResolveRequest("抖音", shareText.value.trim(), config.id), isResolving) {
        resolveError.value = it
    }?.let { response ->
        resolveResult.value = response
        liveRoomId.value = response.liveRoomId
        internalRoomId.value = response.internalRoomId
        // When the backend returns a blank web id, the live room id is used; for example "" with
        // live id "123" stores "123".
        webRoomId.value = response.webRoomId.ifBlank { response.liveRoomId }
        roomIdSource.value = response.idSource
        liveRoomTitle.value = response.roomTitle
        anchorName.value = response.anchorName
        liveStatus.value = response.liveStatus
    }
}

/** Asks the backend to resolve a share text; a refusal or failure goes to onError and gives null. */
private suspend fun requestLiveRoom(
    client: BossBackendClient,
    settings: BossBackendSettings,
    request: BossBackendLiveRoomResolveRequest,
    isResolving: MutableState<Boolean>,
    onError: (String) -> Unit,
): BossBackendLiveRoomResolveResponse? {
    // The flag stays set for the whole request and is cleared only after the result is folded.
    isResolving.value = true
    // A reply with success false reports the backend's message, or a default text when that is
    // blank. A transport failure reports the exception message or a default. Both give null, so
    // callers keep their fields.
    val response = client.resolveLiveRoom(settings.baseUrl, settings.token, request).fold(
        onSuccess = { response ->
            if (response.success) response
            else null.also { onError(response.message.ifBlank { "暂时没有识别到该直播间，请确认链接后重试。" }) }
        },
        onFailure = { error -> null.also { onError(error.message ?: "识别失败，请稍后重试。") } },
    )
    isResolving.value = false
    return response
}

/**
 * The revision a push is based on: the one stored after the last push or pull, else the backend's
 * current one; a config the backend has never seen is a first push.
 */
internal suspend fun resolveBaseRevision(
    revisionStore: DirectorSyncRevisionStore,
    settings: BossBackendSettings,
    configId: String,
): BaseRevisionResolution {
    // A stored revision wins without any network call.
    revisionStore.get(configId)?.let { return BaseRevisionResolution.Ready(it) }
    // A revision of 7 gives Ready(7), while 0 or less gives FirstPush, and so does an HTTP 404.
    // Any other failure aborts with its message, or 未知错误 when it has none.
    return BossBackendClient().fetchDirectorConfigVersion(settings.baseUrl, settings.token, configId).fold(
        onSuccess = { revision -> if (revision > 0L) BaseRevisionResolution.Ready(revision) else BaseRevisionResolution.FirstPush },
        onFailure = { error ->
            if (error is BossBackendHttpException && error.statusCode == 404) {
                BaseRevisionResolution.FirstPush
            } else {
                BaseRevisionResolution.Abort(error.message ?: "未知错误")
            }
        },
    )
}

/**
 * Merges a pulled director-config document (its "modules" by backend field name) into the local
 * modules. An unchanged text keeps its item and audio; a changed or new one becomes a new item
 * without audio. Keyword replies keep their keywords and take the pulled reply at their position.
 * Modules the document does not name stay as they are.
 */
internal fun applyPulledScripts(
    currentModules: List<DirectorTtsModuleConfig>,
    json: JSONObject,
): List<DirectorTtsModuleConfig> {
    // A document without a "modules" object leaves every module unchanged.
    val pulled = json.optJSONObject("modules") ?: return currentModules
    return currentModules.map { module ->
        val field = BACKEND_MODULE_FIELDS[module.moduleKey]
        // A module with no backend field, such as comment_latest or product_explain, or whose
        // field has no array in the document, is kept as it is.
        val array = field?.let { pulled.optJSONArray(it) } ?: return@map module
        // Texts are trimmed and blanks dropped before positions are counted: ["a", " ", "b"]
        // becomes ["a", "b"].
        val texts = (0 until array.length()).map { array.optString(it).trim() }.filter { it.isNotBlank() }
        // Keyword items are matched by position. Items beyond the pulled count keep their reply,
        // extra pulled texts are ignored, and a changed reply clears audioPath.
        if (module.moduleType == DirectorTtsModuleType.KEYWORD_AUDIO) {
            module.copy(items = module.items.mapIndexed { index, item ->
                val text = texts.getOrNull(index)
                if (text == null || text == item.replyText) item else item.copy(replyText = text, audioPath = "")
            })
        } else {
            // Each local item can be reused once. A text pulled twice takes a second matching
            // item, or becomes a new item if there is none.
            val unused = module.items.toMutableList()
            // Only pulled texts survive, and local items whose text is not pulled are dropped.
            // Indexes restart at 0: local [x, y] pulled as ["y", "z"] gives y kept at 0 and a new
            // z at 1, with x removed.
            module.copy(items = texts.mapIndexed { index, text ->
                val kept = unused.firstOrNull { it.displayText == text }
                if (kept != null) {
                    unused.remove(kept)
                    kept.copy(sortIndex = index)
                } else {
                    buildNewScriptItem(text, index, module.moduleType == DirectorTtsModuleType.FIXED_AUDIO)
                }
            })
        }
    }
}
