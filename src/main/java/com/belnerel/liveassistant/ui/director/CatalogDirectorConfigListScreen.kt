/*
 * Shows the account's director configurations, lets the user open, use, copy, delete or migrate
 * each one, and offers a bottom sheet for creating a blank configuration by hand. Records, the
 * catalog's current id, per-config basic settings and local speech packs come from local stores as
 * Compose state. When backend settings are filled in, one effect reconciles ownership and lists
 * the backend's config ids to filter the list, and another loads public voice profiles for display
 * names. Records are then split into the current one, other regular configs and a collapsible
 * history of compatible or migrated ones, each drawn by CatalogConfigCard. Card actions and manual
 * creation run as coroutines in the screen's scope, so pending work is cancelled when the screen
 * leaves composition.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.ConfigLifecycleService
import com.belnerel.liveassistant.data.local.ConfigSelectionRepository
import com.belnerel.liveassistant.data.local.DirectorBasicSettingsStore
import com.belnerel.liveassistant.data.local.DirectorConfigCatalog
import com.belnerel.liveassistant.data.local.DirectorConfigCatalogStore
import com.belnerel.liveassistant.data.local.DirectorConfigRecord
import com.belnerel.liveassistant.data.local.SetupDraft
import com.belnerel.liveassistant.data.local.SetupDraftMode
import com.belnerel.liveassistant.data.local.SetupProfile
import com.belnerel.liveassistant.data.local.SetupRoom
import com.belnerel.liveassistant.data.local.SetupVoice
import com.belnerel.liveassistant.data.local.SpeechPackStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.DirectorOwnershipGuard
import com.belnerel.liveassistant.data.remote.DirectorReconcileResult
import com.belnerel.liveassistant.data.remote.dto.BossVoiceProfile
import com.belnerel.liveassistant.domain.model.SpeechPackLifecycle
import com.belnerel.liveassistant.ui.common.customerConfigDisplayName
import com.belnerel.liveassistant.ui.common.friendlyLiveTypeLabel as customerFriendlyLiveTypeLabel
import com.belnerel.liveassistant.ui.common.friendlyVoiceLabel as customerFriendlyVoiceLabel
import java.text.DateFormat
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.launch

@Composable
fun CatalogDirectorConfigListScreen(
    onOpenDirectorConfigCenter: (String) -> Unit,
    onOpenGuide: () -> Unit = {},
    onAiCreate: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The stores and services are built once per entry into composition from the application
    // context and reused across recompositions.
    val catalogStore = remember { DirectorConfigCatalogStore(context.applicationContext) }
    val basicStore = remember { DirectorBasicSettingsStore(context.applicationContext) }
    val speechPackStore = remember { SpeechPackStore(context.applicationContext) }
    val service = remember { ConfigLifecycleService(context.applicationContext) }
    val selectionRepository = remember { ConfigSelectionRepository(context.applicationContext) }
    val backendStore = remember { BossBackendSettingsStore(context.applicationContext) }
    // Until the store emits, default settings are used; both effects below key on baseUrl and
    // token, so they run again once stored values replace the defaults.
    val backendSettings by backendStore.settingsFlow.collectAsState(initial = BossBackendSettings())
    val ownershipGuard = remember { DirectorOwnershipGuard(context.applicationContext) }
    val records by catalogStore.recordsFlow.collectAsState(initial = emptyList())
    val catalog by catalogStore.catalogFlow.collectAsState(initial = DirectorConfigCatalog())
    val allSettings by basicStore.settingsFlow.collectAsState(initial = emptyList())
    val localSpeechPacks by speechPackStore.packsFlow.collectAsState(initial = emptyList())
    var showCreateSheet by remember { mutableStateOf(false) }
    var showCompatibleHistory by remember { mutableStateOf(false) }
    // Starts false, so the full local record list is shown until reconciliation and the id listing
    // both succeed.
    var backendReachable by remember { mutableStateOf(false) }
    // Refreshed from the backend only when baseUrl or token change, so copy actions add the new id
    // here themselves; otherwise a copy would be filtered out of the list until the next listing.
    var backendOwnedIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Keyed on baseUrl and token, so changing credentials yields a fresh empty list and profiles
    // loaded from the previous backend are not shown.
    val voiceProfiles = remember(backendSettings.baseUrl, backendSettings.token) { mutableStateOf<List<BossVoiceProfile>>(emptyList()) }

    // Restarts, cancelling any run in progress, whenever baseUrl or token changes; blank
    // credentials mean no backend filtering at all.
    LaunchedEffect(backendSettings.baseUrl, backendSettings.token) {
        if (backendSettings.baseUrl.isBlank() || backendSettings.token.isBlank()) {
            backendReachable = false
            return@LaunchedEffect
        }
        // Ready and Empty both go on to the listing; only BackendUnavailable stops here with the
        // backend marked unreachable.
        when (ownershipGuard.reconcile(backendSettings)) {
            is DirectorReconcileResult.Ready, DirectorReconcileResult.Empty -> Unit
            DirectorReconcileResult.BackendUnavailable -> {
                backendReachable = false
                return@LaunchedEffect
            }
        }
        backendReachable = true
        // A failed listing marks the backend unreachable, so the list falls back to every local
        // record instead of filtering against an empty set.
        runCatching {
            // runCatching covers both an exception from the call and a failed Result surfaced by
            // getOrThrow; only the ids are kept, as a set for membership tests.
            BossBackendClient().listDirectorConfigs(backendSettings.baseUrl, backendSettings.token)
                .getOrThrow().map { it.id }.toSet()
        }.onSuccess { backendOwnedIds = it }
            .onFailure { backendReachable = false }
    }

    // Failures are ignored here, leaving the list empty, so voice names fall back to the locally
    // stored voiceName.
    LaunchedEffect(backendSettings.baseUrl, backendSettings.token) {
        if (backendSettings.baseUrl.isBlank() || backendSettings.token.isBlank()) return@LaunchedEffect
        BossBackendClient().listPublicVoiceProfiles(backendSettings.baseUrl, backendSettings.token)
            .onSuccess { voiceProfiles.value = it }
    }

    // Looked up among all local records, not only account-owned ones; null when no record has the
    // catalog's current id, which hides the current section.
    val currentRecord = records.find { it.configId == catalog.currentConfigId }
    // Once the backend answers, only configs owned by the signed-in account are listed
    val accountRecords = if (backendReachable) {
        records.filter { it.configId in backendOwnedIds }
    } else {
        records
    }
    // Built from all records regardless of ownership: a record with status "MIGRATED", or with any
    // non-blank legacyReference, counts as compatible history.
    val compatibleMigratedRecords = records.filter { it.migrationStatus == "MIGRATED" || it.legacyReference.isNotBlank() }
    // Drops the current record and every compatible one, so otherRecords never overlaps those
    // sections; a compatible current record still appears both in the current section and in the
    // history list.
    val otherRecords = accountRecords
        .filterNot { it == currentRecord || it in compatibleMigratedRecords }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("导播配置", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Button(onClick = onAiCreate, modifier = Modifier.weight(1f)) { Text("AI快速生成") }
            OutlinedButton(onClick = { showCreateSheet = true }, modifier = Modifier.weight(1f)) { Text("手动创建空白") }
        }

        // Decided by accountRecords alone, so when nothing is owned the current and history
        // sections are hidden even if local records exist.
        if (accountRecords.isEmpty()) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(if (backendReachable) "当前账号还没有可用的导播方案" else "还没有导播方案", fontWeight = FontWeight.Bold)
                    Text(if (backendReachable) "请使用上方“AI快速生成”为当前账号创建一套导播方案。" else "请使用上方入口快速生成方案，或手动创建一个空白方案。")
                }
            }
        } else {
            if (currentRecord != null) {
                Text("当前使用", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // Settings and voice id are matched by configId; a missing entry gives an empty
                // voice id, which matches no loaded profile.
                val currentSettings = allSettings.find { it.configId == currentRecord.configId }
                val currentVoiceId = currentSettings?.voiceId ?: ""
                // Picks the newest ACTIVE pack for this config whose sourcePlanVersion equals the
                // record's planVersion, or any version when planVersion is blank; e.g. matching
                // packs created at 100 and 200 give the one at 200, and none gives a count of 0.
                val currentPack = localSpeechPacks
                    .filter { it.configId == currentRecord.configId && (currentRecord.planVersion.isBlank() || it.sourcePlanVersion == currentRecord.planVersion) && it.lifecycle == SpeechPackLifecycle.ACTIVE }
                    .maxByOrNull { it.createdAt }
                CatalogConfigCard(
                    record = currentRecord,
                    isCurrent = true,
                    voiceName = voiceProfiles.value.find { it.voiceProfileId == currentVoiceId }?.displayName
                        ?: currentSettings?.voiceName ?: "",
                    localSpeechCount = currentPack?.totalCount ?: 0,
                    isCompatibleHistory = currentRecord in compatibleMigratedRecords,
                    onUse = { scope.launch { selectRecord(selectionRepository, currentRecord) } },
                    onOpen = { onOpenDirectorConfigCenter(currentRecord.configId) },
                    onCopy = { scope.launch { backendOwnedIds += copyRecord(service, currentRecord) } },
                    onDelete = { scope.launch { deleteRecord(service, currentRecord) } },
                    onUpgrade = if (currentRecord in compatibleMigratedRecords) { { scope.launch { upgradeRecord(service, currentRecord) } } } else null
                )
            }
            if (otherRecords.isNotEmpty()) {
                Text("其他正式配置", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // Newest updatedAt first.
                otherRecords.sortedByDescending { it.updatedAt }.forEach { record ->
                    val recordSettings = allSettings.find { it.configId == record.configId }
                    val recordVoiceId = recordSettings?.voiceId ?: ""
                    val recordPack = localSpeechPacks
                        .filter { it.configId == record.configId && (record.planVersion.isBlank() || it.sourcePlanVersion == record.planVersion) && it.lifecycle == SpeechPackLifecycle.ACTIVE }
                        .maxByOrNull { it.createdAt }
                    CatalogConfigCard(
                        record = record,
                        isCurrent = record.configId == currentRecord?.configId,
                        voiceName = voiceProfiles.value.find { it.voiceProfileId == recordVoiceId }?.displayName
                            ?: recordSettings?.voiceName ?: "",
                        localSpeechCount = recordPack?.totalCount ?: 0,
                        isCompatibleHistory = record in compatibleMigratedRecords,
                        onUse = { scope.launch { selectRecord(selectionRepository, record) } },
                        onOpen = { onOpenDirectorConfigCenter(record.configId) },
                        onCopy = { scope.launch { backendOwnedIds += copyRecord(service, record) } },
                        onDelete = { scope.launch { deleteRecord(service, record) } },
                        onUpgrade = if (record in compatibleMigratedRecords) { { scope.launch { upgradeRecord(service, record) } } } else null
                    )
                }
            }
            // The toggle shows the history count in both states; the list under it stays collapsed
            // until tapped.
            if (compatibleMigratedRecords.isNotEmpty()) {
                OutlinedButton(
                    onClick = { showCompatibleHistory = !showCompatibleHistory },
                    modifier = Modifier.fillMaxWidth()
                ) { Text(if (showCompatibleHistory) "收起历史兼容配置（${compatibleMigratedRecords.size}）" else "历史兼容配置（${compatibleMigratedRecords.size}）") }
                if (showCompatibleHistory) {
                    compatibleMigratedRecords.sortedByDescending { it.updatedAt }.forEach { record ->
                        val recordSettings = allSettings.find { it.configId == record.configId }
                        val recordVoiceId = recordSettings?.voiceId ?: ""
                        val recordPack = localSpeechPacks
                            .filter { it.configId == record.configId && (record.planVersion.isBlank() || it.sourcePlanVersion == record.planVersion) && it.lifecycle == SpeechPackLifecycle.ACTIVE }
                            .maxByOrNull { it.createdAt }
                        CatalogConfigCard(
                            record = record,
                            isCurrent = record.configId == currentRecord?.configId,
                            voiceName = voiceProfiles.value.find { it.voiceProfileId == recordVoiceId }?.displayName
                                ?: recordSettings?.voiceName ?: "",
                            localSpeechCount = recordPack?.totalCount ?: 0,
                            isCompatibleHistory = true,
                            onUse = { scope.launch { selectRecord(selectionRepository, record) } },
                            onOpen = { onOpenDirectorConfigCenter(record.configId) },
                            onCopy = { scope.launch { backendOwnedIds += copyRecord(service, record) } },
                            onDelete = { scope.launch { deleteRecord(service, record) } },
                            onUpgrade = { scope.launch { upgradeRecord(service, record) } }
                        )
                    }
                }
            }
        }
    }

    // The sheet only collects input; closing it after creation is handed to createManualDirector
    // as a callback.
    if (showCreateSheet) {
        ManualDirectorCreateSheet(
            onDismiss = { showCreateSheet = false },
            onCreate = { name, liveType, platform, link, voiceId, voiceName ->
                scope.launch {
                    createManualDirector(context, name, liveType, platform, link, voiceId, voiceName, service, onOpenDirectorConfigCenter, { showCreateSheet = false })
                }
            }
        )
    }
}

@Composable
private fun CatalogConfigCard(
    record: DirectorConfigRecord,
    isCurrent: Boolean,
    voiceName: String,
    localSpeechCount: Int,
    isCompatibleHistory: Boolean,
    onUse: () -> Unit,
    onOpen: () -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
    onUpgrade: (() -> Unit)? = null
) {
    // Keyed on configId, so when a different record is drawn in this slot its expanded state
    // starts collapsed.
    var showMore by remember(record.configId) { mutableStateOf(false) }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Falls back to the plan summary's live type when the profile has none.
            val liveType = record.profile.liveType.ifBlank { record.planSummary.liveType }
            val productName = record.planSummary.primaryProductName
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    customerConfigDisplayName(record.config.configName, liveType, productName),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                if (isCurrent) {
                    Surface(shape = RoundedCornerShape(999.dp), color = MaterialTheme.colorScheme.primaryContainer) {
                        Text("当前", modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp), style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
            if (isCompatibleHistory) {
                Text("历史兼容配置：仅供查看或迁移", style = MaterialTheme.typography.bodySmall)
            } else {
                Text(catalogStatusText(record, localSpeechCount), style = MaterialTheme.typography.bodySmall)
            }
            // Counts only products with a non-blank name, e.g. names "A", "" and "B" give 2.
            Text("${friendlyLiveTypeLabel(liveType)} · ${record.products.count { it.name.isNotBlank() }} 件商品/套餐")
            Text("固定音色：${friendlyVoiceLabel(voiceName)}")
            // updatedAt is read as epoch milliseconds and formatted as a short date and time in
            // the device's default locale.
            Text("更新于 ${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(record.updatedAt))}")
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Button(onClick = onOpen, modifier = Modifier.weight(2f)) { Text("进入") }
                OutlinedButton(onClick = { showMore = !showMore }, modifier = Modifier.weight(1f)) {
                    Text(if (showMore) "收起" else "更多")
                }
            }
            if (showMore) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Action set: history cards get migrate, other non-current cards get use, and
                    // the current card gets neither; copy and delete are always present, and each
                    // action collapses the row first.
                    if (isCompatibleHistory) {
                        // Does nothing when no migration callback was given.
                        OutlinedButton(onClick = { showMore = false; onUpgrade?.invoke() }, modifier = Modifier.weight(1f)) { Text("迁移") }
                    } else if (!isCurrent) {
                        OutlinedButton(onClick = { showMore = false; onUse() }, modifier = Modifier.weight(1f)) { Text("使用") }
                    }
                    OutlinedButton(onClick = { showMore = false; onCopy() }, modifier = Modifier.weight(1f)) { Text("复制") }
                    OutlinedButton(onClick = { showMore = false; onDelete() }, modifier = Modifier.weight(1f)) { Text("删除") }
                }
            }
        }
    }
}

/**
 * Ready with at least one local speech line gives "已准备"; ready with a count of 0 gives "音频待同步";
 * not ready gives "需完善" whatever the count.
 */
fun catalogStatusText(record: DirectorConfigRecord, localSpeechCount: Int): String {
    return when {
        record.planSummary.isReady && localSpeechCount > 0 -> "已准备"
        record.planSummary.isReady -> "音频待同步"
        else -> "需完善"
    }
}

/**
 * Delegates to the shared label helper imported under an alias.
 */
fun friendlyLiveTypeLabel(raw: String): String = customerFriendlyLiveTypeLabel(raw)

/**
 * Delegates to the shared voice label helper imported under an alias.
 */
fun friendlyVoiceLabel(raw: String): String = customerFriendlyVoiceLabel(raw)

/** Label of a live type option; the selected option gets the 已选 prefix. */
fun manualDirectorTypeLabel(type: String, selected: String): String = if (selected == type) "已选：$type" else type

/** Label of a platform option; the selected option gets the 已选 prefix. */
fun manualDirectorPlatformLabel(platform: String, selected: String): String = if (selected == platform) "已选：$platform" else platform

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ManualDirectorCreateSheet(
    onDismiss: () -> Unit,
    onCreate: (name: String, liveType: String, platform: String, roomLink: String, voiceId: String, voiceName: String) -> Unit
) {
    // Form state lives only while the sheet is shown, so reopening it starts from these defaults.
    var name by remember { mutableStateOf("") }
    var liveType by remember { mutableStateOf("小黄车卖货") }
    var platform by remember { mutableStateOf("抖音") }
    var roomLink by remember { mutableStateOf("") }
    var voiceId by remember { mutableStateOf("") }
    var voiceName by remember { mutableStateOf("") }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("手动添加导播方案", fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(value = name, onValueChange = { name = it }, modifier = Modifier.fillMaxWidth(), label = { Text("导播名称") }, singleLine = true)
            Text("直播类型 *", style = MaterialTheme.typography.bodySmall)
            // chunked(2) lays the four live types out as two rows of two equal-width buttons; the
            // selected one is marked by its label text.
            listOf("小黄车卖货", "小房子团购", "小风车留资", "没挂车/无入口").chunked(2).forEach { row ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { type ->
                        OutlinedButton(onClick = { liveType = type }, modifier = Modifier.weight(1f).height(48.dp)) {
                            Text(manualDirectorTypeLabel(type, liveType))
                        }
                    }
                }
            }
            Text("直播平台", style = MaterialTheme.typography.bodySmall)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Only one platform is offered, and it is already the default selection.
                listOf("抖音").forEach { item ->
                    OutlinedButton(onClick = { platform = item }, modifier = Modifier.fillMaxWidth().height(48.dp)) {
                        Text(manualDirectorPlatformLabel(item, platform))
                    }
                }
            }
            OutlinedTextField(value = roomLink, onValueChange = { roomLink = it }, modifier = Modifier.fillMaxWidth(), label = { Text("直播间链接（可选）") }, singleLine = true)
            // The single voice field fills both voiceId and voiceName with the same text.
            OutlinedTextField(value = voiceId, onValueChange = { voiceId = it; voiceName = it }, modifier = Modifier.fillMaxWidth(), label = { Text("固定音色（可选）") }, singleLine = true)
            // Name, link and voice are trimmed before being handed on; liveType and platform come
            // from fixed options. The button stays disabled while the trimmed name is blank.
            Button(
                onClick = { onCreate(name.trim(), liveType, platform, roomLink.trim(), voiceId.trim(), voiceName.trim()) },
                modifier = Modifier.fillMaxWidth(),
                enabled = name.trim().isNotBlank()
            ) { Text("创建并进入导播配置中心") }
            Text("手动创建的方案不会调用 AI 生成话术或音频，可进入各模块逐条编辑。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Every call makes a fresh draft id, so two manual creations never share a draft. The trimmed name
 * fills both name slots of the profile and the room title. The draft starts with no products.
 */
fun buildManualDirectorDraft(
    name: String,
    liveType: String,
    platform: String,
    link: String,
    voiceId: String,
    voiceName: String
): SetupDraft {
    // The name is trimmed again here, so untrimmed callers get the same result as the sheet.
    val trimmedName = name.trim()
    // Always a NEW-mode draft with a fixed aiPlatform value; the live type is stored both in the
    // profile and as liveTypeCategory, and link and voice fields are trimmed as well.
    return SetupDraft(
        draftId = UUID.randomUUID().toString(),
        mode = SetupDraftMode.NEW,
        profile = SetupProfile(liveType, trimmedName, trimmedName, "家人们", "直播助理"),
        products = emptyList(),
        room = SetupRoom(platform = platform, shareLink = link.trim(), roomTitle = trimmedName),
        voice = SetupVoice(voiceId = voiceId.trim(), voiceName = voiceName.trim()),
        aiPlatform = "ALIBABA_QWEN",
        liveTypeCategory = liveType
    )
}
