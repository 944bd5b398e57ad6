/*
 * Keeps a per-config record of how a local director config was synced to the backend, and makes
 * the backend calls for that sync. buildFormalDirectorRequest flattens a SetupDraft and its
 * DirectorConfigRecord into one request, using the JSON helpers below for the nested profiles.
 * FormalDirectorSyncRepository stores all records as one JSON array string in a preferences
 * DataStore, and save and remove rewrite that whole string inside a single edit. sync moves a
 * record through SYNCING to the server's returned state or to SYNC_FAILED. The audio methods need
 * a record already in FORMAL_SERVER plus stored backend settings.
 */
package com.belnerel.liveassistant.data.remote

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.belnerel.liveassistant.data.local.DirectorConfigRecord
import com.belnerel.liveassistant.data.local.SetupDraft
import com.belnerel.liveassistant.data.local.SetupGrouponTicket
import com.belnerel.liveassistant.data.local.SetupLeadProfile
import com.belnerel.liveassistant.data.local.SetupNoEntryProfile
import com.belnerel.liveassistant.data.remote.dto.BossFormalDirectorConfigRequest
import com.belnerel.liveassistant.domain.quickstart.TikTokHandle
import org.json.JSONArray
import org.json.JSONObject
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.remote.dto.FormalServerSyncState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Arguments are positional, so their order must match the request constructor. The room name falls
 * back to the config name, the room id prefers internalRoomId over roomId, and the connected flag
 * is true only when the state's name is exactly CONNECTED.
 */
fun buildFormalDirectorRequest(draft: SetupDraft, record: DirectorConfigRecord): BossFormalDirectorConfigRequest {
    val config = record.config
    // Each product becomes one line of its non-blank fields joined by " | ", with products
    // separated by newlines; name Tea, linkNo 3 and the rest blank gives "Tea | 3".
    val products = draft.products.joinToString("\n") { product ->
        listOf(product.name, product.linkNo, product.priceSpec, product.sellingPoints, product.afterSaleAndShipping)
            .filter { it.isNotBlank() }
            .joinToString(" | ")
    }
    // The first map carries room and profile fields as strings, with groupon, lead and no-entry
    // data as JSON text; the second keys each config text list by a module type such as COLD or
    // URGENCY.
    return BossFormalDirectorConfigRequest(
        draft.draftId,
        record.configId,
        draft.profile.roomName.ifBlank { config.configName },
        config.configName,
        draft.voice.voiceId,
        draft.voice.speed.safeFiniteDouble(),
        draft.voice.volume.safeFiniteDouble(),
        draft.voice.pitch.safeFiniteDouble(),
        draft.room.internalRoomId.ifBlank { draft.room.roomId },
        draft.room.connectionState.name == "CONNECTED",
        draft.selectedBackendDeviceId,
        mapOf(
            "platform" to draft.room.platform,
            "tiktokAccountId" to TikTokHandle.normalize(draft.room.tiktokAccountId),
            "otherPlatformName" to draft.room.otherPlatformName,
            "rawRoomInput" to draft.room.shareLink,
            "webRid" to draft.room.webRid.ifBlank { draft.room.roomId },
            "internalRoomId" to draft.room.internalRoomId,
            "resolutionStatus" to draft.room.resolutionStatus,
            "resolvedAt" to draft.room.resolvedAt.toString(),
            "anchorName" to draft.room.anchorName,
            "roomTitle" to draft.room.roomTitle,
            "liveType" to draft.profile.liveType,
            "roomName" to draft.profile.roomName,
            "audienceName" to draft.profile.audienceName,
            "assistantName" to draft.profile.assistantName,
            "voiceProfileId" to draft.voice.voiceProfileId,
            "fixedVoiceId" to draft.voice.voiceId,
            "products" to products,
            "shareLink" to draft.room.shareLink,
            "grouponTickets" to grouponTicketsJson(draft.grouponTickets),
            "leadProfile" to leadProfileJson(draft.leadProfile),
            "noEntryProfile" to noEntryProfileJson(draft.noEntryProfile)
        ),
        mapOf(
            "COLD" to config.coldSceneTexts,
            "URGENCY" to config.closingTexts,
            "INTERACTION" to config.danmuRules,
            "WELCOME" to config.welcomeTexts,
            "LIKE" to config.likeTexts,
            "FOLLOW" to config.followTexts,
            "TIME" to config.statsTexts
        )
    )
}

// Parses the value; falls back to 1.0 when it is not a finite number.
private fun String.safeFiniteDouble(): Double = toDoubleOrNull()?.takeIf { it.isFinite() } ?: 1.0

/**
 * One JSON object per ticket, with quickTags as a nested array; an empty list gives "[]".
 */
private fun grouponTicketsJson(tickets: List<SetupGrouponTicket>): String {
    val array = JSONArray()
    tickets.forEach { ticket ->
        array.put(
            JSONObject()
                .put("packageName", ticket.packageName)
                .put("price", ticket.price)
                .put("marketPrice", ticket.marketPrice)
                .put("storeName", ticket.storeName)
                .put("applicableStores", ticket.applicableStores)
                .put("packageContent", ticket.packageContent)
                .put("bookingRules", ticket.bookingRules)
                .put("redeemRules", ticket.redeemRules)
                .put("usageRules", ticket.usageRules)
                .put("validPeriod", ticket.validPeriod)
                .put("afterSaleRules", ticket.afterSaleRules)
                .put("quickTags", JSONArray(ticket.quickTags))
        )
    }
    return array.toString()
}

private fun leadProfileJson(profile: SetupLeadProfile): String {
    return JSONObject()
        .put("serviceName", profile.serviceName)
        .put("targetAudience", profile.targetAudience)
        .put("coreBenefits", profile.coreBenefits)
        .put("userGets", profile.userGets)
        .put("entryDescription", profile.entryDescription)
        .put("submittedInfo", profile.submittedInfo)
        .put("followUpDescription", profile.followUpDescription)
        .put("quickTags", JSONArray(profile.quickTags))
        .toString()
}

private fun noEntryProfileJson(profile: SetupNoEntryProfile): String {
    return JSONObject()
        .put("topic", profile.topic)
        .put("mainContent", profile.mainContent)
        .put("coreHighlights", profile.coreHighlights)
        .put("interactionDirection", profile.interactionDirection)
        .put("avoidTopics", profile.avoidTopics)
        .put("quickTags", JSONArray(profile.quickTags))
        .toString()
}

/**
 * The delegate is declared at top level so every repository instance shares one DataStore for this
 * file name.
 */
private val Context.formalDirectorSyncDataStore by preferencesDataStore(name = "boss_formal_director_sync")

/**
 * Backend settings are read from BossBackendSettingsStore on each call rather than cached, so a
 * new login applies to the next call.
 */
class FormalDirectorSyncRepository(
    context: Context,
    private val backend: BossBackendApi = BossBackendClient(),
) {
    private val app = context.applicationContext
    private val settings = BossBackendSettingsStore(app)

    // Emits the full parsed list on every DataStore change; a missing key parses as an empty list.
    val recordsFlow: Flow<List<FormalDirectorSyncRecord>> = app.formalDirectorSyncDataStore.data.map { preferences ->
        parse(preferences[Keys.RECORDS].orEmpty())
    }

    fun recordFlow(configId: String): Flow<FormalDirectorSyncRecord?> = recordsFlow.map { records ->
        records.firstOrNull { it.localConfigId == configId }
    }

    suspend fun record(configId: String): FormalDirectorSyncRecord? = recordsFlow.first().firstOrNull { it.localConfigId == configId }

    // Writes a fresh FORMAL_SERVER record that replaces any earlier one, so old packageIds and
    // lastError are dropped.
    suspend fun markServerAccepted(localConfigId: String, serverConfigId: String, customerId: String) {
        save(
            FormalDirectorSyncRecord(
                localConfigId = localConfigId,
                serverConfigId = serverConfigId,
                customerId = customerId,
                state = FormalServerSyncState.FORMAL_SERVER,
                updatedAt = System.currentTimeMillis(),
            )
        )
    }

    // The two require checks fail before anything is written, so a mismatched draft or a missing
    // login leaves the stored record untouched.
    suspend fun sync(draft: SetupDraft, config: DirectorConfigRecord): FormalDirectorSyncRecord {
        require(config.configId == draft.targetConfigId) { "草稿与当前导播配置不一致，请返回后重试" }
        val cfg = settings.settingsFlow.first()
        require(cfg.baseUrl.isNotBlank() && cfg.token.isNotBlank()) { "请先登录并连接后端，再生成正式导播配置" }
        val existing = record(config.configId)
        // Keeps the existing serverConfigId and packageIds while clearing lastError, so a stale
        // failure is not shown during the request.
        save((existing ?: FormalDirectorSyncRecord(localConfigId = config.configId))
            .copy(state = FormalServerSyncState.SYNCING, lastError = "", updatedAt = System.currentTimeMillis()))
        return try {
            val response = backend.createFormalDirectorConfig(cfg.baseUrl, cfg.token, buildFormalDirectorRequest(draft, config)).getOrThrow()
            // This check sits inside try, so an ID mismatch from the backend is also stored as
            // SYNC_FAILED.
            require(response.configId == config.configId) { "后端返回的正式配置ID与当前配置不一致" }
            val packageIds = response.packages.associate { it.moduleType to it.packageId }
            // Built fresh from the response, so the state is whatever syncState the server
            // reports; duplicate module types in packages keep the last package id.
            val saved = FormalDirectorSyncRecord(
                localConfigId = config.configId,
                serverConfigId = response.configId,
                customerId = response.customerId,
                state = response.syncState,
                packageIds = packageIds,
                updatedAt = System.currentTimeMillis(),
            )
            save(saved)
            saved
        } catch (err: Throwable) {
            // NonCancellable lets the failure record be written even when the caller's scope is
            // being cancelled, before the error is rethrown.
            withContext(NonCancellable) {
                // Starts from the pre-sync record, not the SYNCING copy, and keeps at most 500
                // characters of the message.
                save((existing ?: FormalDirectorSyncRecord(localConfigId = config.configId)).copy(
                    state = FormalServerSyncState.SYNC_FAILED,
                    lastError = err.message.orEmpty().take(500),
                    updatedAt = System.currentTimeMillis(),
                ))
            }
            throw err
        }
    }

    // Returns the generated count but throws if any item failed, even when others succeeded. A
    // missing record, a state other than FORMAL_SERVER, or a device id that is null or not
    // positive stops it before any network call.
    suspend fun generateAllPendingFixedAudio(configId: String): Int {
        val record = requireNotNull(record(configId)) { "当前配置尚未同步到服务器" }
        require(record.state == FormalServerSyncState.FORMAL_SERVER) { "当前配置尚未完成服务器同步" }
        val cfg = settings.settingsFlow.first()
        val deviceId = cfg.backendDeviceId?.takeIf { it > 0 } ?: throw IllegalArgumentException("请先重新绑定当前安卓设备")
        val snap = backend.formalDirectorConfigSnapshot(cfg.baseUrl, cfg.token, record.serverConfigId).getOrThrow()
        // Only enabled COLD and URGENCY items not yet in a ready audio status are sent, so
        // repeated calls retry just the rest.
        val pending = snap.scriptItems
            .filter { it.moduleType in setOf("COLD", "URGENCY") && it.enabled && it.audioStatus !in setOf("AUDIO_READY", "UPLOADED_AUDIO_READY") }
            .map { it.scriptItemId }
        if (pending.isEmpty()) return 0
        val result = backend.generateFixedAudio(cfg.baseUrl, cfg.token, pending, deviceId, "wizard-formal-${record.serverConfigId}").getOrThrow()
        require(result.failedCount == 0) { "有${result.failedCount}条正式音频生成失败，请重试失败项" }
        return result.successCount
    }

    // Returns (successCount, failedCount). Texts are trimmed, blanks dropped and duplicates
    // removed, so ["  Hi ", "Hi", ""] becomes ["Hi"]; an all-blank list returns (0, 0) before the
    // record is checked.
    suspend fun generateFixedAudioForTexts(configId: String, texts: List<String>): Pair<Int, Int> {
        val normalized = texts.map(String::trim).filter(String::isNotBlank).distinct()
        if (normalized.isEmpty()) return 0 to 0
        val record = requireNotNull(record(configId)) { "当前配置尚未同步到服务器" }
        require(record.state == FormalServerSyncState.FORMAL_SERVER) { "当前配置尚未完成服务器同步" }
        val cfg = settings.settingsFlow.first()
        val deviceId = cfg.backendDeviceId?.takeIf { it > 0 } ?: throw IllegalArgumentException("请先重新绑定当前安卓设备")
        val snap = backend.formalDirectorConfigSnapshot(cfg.baseUrl, cfg.token, record.serverConfigId).getOrThrow()
        val wanted = normalized.toSet()
        // Matches by trimmed text only, ignoring enabled and audioStatus, so one text can select
        // several items.
        val selected = snap.scriptItems
            .filter { it.moduleType in setOf("COLD", "URGENCY") && it.text.trim() in wanted }
            .map { it.scriptItemId }
        // With no match every requested text counts as failed: two unmatched texts return (0, 2).
        if (selected.isEmpty()) return 0 to normalized.size
        val result = backend.generateFixedAudio(cfg.baseUrl, cfg.token, selected, deviceId, "manual-${record.serverConfigId}").getOrThrow()
        return result.successCount to result.failedCount
    }

    // Removes only the local record; an unknown configId leaves the list unchanged.
    suspend fun remove(configId: String) {
        app.formalDirectorSyncDataStore.edit { preferences ->
            val records = parse(preferences[Keys.RECORDS].orEmpty())
            preferences[Keys.RECORDS] = encode(records.filterNot { it.localConfigId == configId })
        }
    }

    suspend fun deleteFormalAndRemove(configId: String) {
        val record = record(configId)
        // The server copy is deleted for FORMAL_SERVER records and for any record that still holds a
        // serverConfigId. If that delete fails, it throws and the local record stays.
        if (record != null && (record.state == FormalServerSyncState.FORMAL_SERVER || record.serverConfigId.isNotBlank())) {
            val cfg = settings.settingsFlow.first()
            backend.deleteFormalDirectorConfig(cfg.baseUrl, cfg.token, record.serverConfigId).getOrThrow()
        }
        remove(configId)
    }

    // Upserts by localConfigId: the old entry is removed and the new one appended, so the latest
    // save sits last. Reading and writing inside one edit keeps concurrent saves from overwriting
    // each other.
    private suspend fun save(record: FormalDirectorSyncRecord) {
        app.formalDirectorSyncDataStore.edit { preferences ->
            val current = parse(preferences[Keys.RECORDS].orEmpty()).toMutableList()
            current.removeAll { it.localConfigId == record.localConfigId }
            current += record
            preferences[Keys.RECORDS] = encode(current)
        }
    }

    // Any JSON error, including a missing localConfigId making getString throw, turns the whole
    // result into an empty list; non-object entries are skipped.
    fun parse(raw: String): List<FormalDirectorSyncRecord> = runCatching {
        // Returns from parse itself, so blank input never reaches the JSONArray constructor.
        if (raw.isBlank()) return emptyList()
        val array = JSONArray(raw)
        buildList {
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                val packageJson = obj.optJSONObject("packageIds") ?: JSONObject()
                val packages = buildMap<String, String> {
                    val keys = packageJson.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        put(key, packageJson.optString(key))
                    }
                }
                // Unknown or missing state names fall back to DRAFT_LOCAL, absent strings become
                // empty and a missing updatedAt becomes 0.
                add(
                    FormalDirectorSyncRecord(
                        localConfigId = obj.getString("localConfigId"),
                        serverConfigId = obj.optString("serverConfigId"),
                        customerId = obj.optString("customerId"),
                        state = runCatching { FormalServerSyncState.valueOf(obj.optString("state")) }.getOrDefault(FormalServerSyncState.DRAFT_LOCAL),
                        packageIds = packages,
                        lastError = obj.optString("lastError"),
                        updatedAt = obj.optLong("updatedAt"),
                    )
                )
            }
        }
    }.getOrDefault(emptyList())

    // State is stored by enum name so parse can restore it with valueOf.
    private fun encode(records: List<FormalDirectorSyncRecord>): String {
        val array = JSONArray()
        records.forEach { record ->
            array.put(
                JSONObject()
                    .put("localConfigId", record.localConfigId)
                    .put("serverConfigId", record.serverConfigId)
                    .put("customerId", record.customerId)
                    .put("state", record.state.name)
                    .put("packageIds", JSONObject(record.packageIds))
                    .put("lastError", record.lastError)
                    .put("updatedAt", record.updatedAt)
            )
        }
        return array.toString()
    }

    private object Keys {
        val RECORDS = stringPreferencesKey("records_json")
    }
}
