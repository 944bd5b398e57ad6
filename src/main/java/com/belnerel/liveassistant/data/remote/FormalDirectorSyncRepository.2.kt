package com.belnerel.liveassistant.data.remote

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.DirectorConfigRecord
import com.belnerel.liveassistant.data.local.SetupDraft
import com.belnerel.liveassistant.data.remote.dto.FormalServerSyncState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

private val Context.formalDirectorSyncDataStore by preferencesDataStore(name = "boss_formal_director_sync")

data class FormalDirectorSyncRecord(
    val localConfigId: String,
    val serverConfigId: String = "",
    val customerId: String = "",
    val state: FormalServerSyncState = FormalServerSyncState.DRAFT_LOCAL,
    val packageIds: Map<String, String> = emptyMap(),
    val lastError: String = "",
    val updatedAt: Long = 0L,
)

class FormalDirectorSyncRepository(
    context: Context,
    private val backend: BossBackendApi = BossBackendClient(),
) {
    private val app = context.applicationContext
    private val settings = BossBackendSettingsStore(app)

    val recordsFlow: Flow<List<FormalDirectorSyncRecord>> = app.formalDirectorSyncDataStore.data.map { preferences ->
        parse(preferences[Keys.RECORDS].orEmpty())
    }

    fun recordFlow(configId: String): Flow<FormalDirectorSyncRecord?> = recordsFlow.map { records ->
        records.firstOrNull { it.localConfigId == configId }
    }

    suspend fun record(configId: String): FormalDirectorSyncRecord? = recordsFlow.first().firstOrNull { it.localConfigId == configId }

    suspend fun markServerAccepted(localConfigId: String, serverConfigId: String, customerId: String) {
        // This replaces the whole record, clearing any packageIds and lastError.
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

    suspend fun sync(draft: SetupDraft, config: DirectorConfigRecord): FormalDirectorSyncRecord {
        // Checks before the try leave the stored record untouched when they fail.
        require(config.configId == draft.targetConfigId) { "草稿与当前导播配置不一致，请返回后重试" }
        val cfg = settings.settingsFlow.first()
        require(cfg.baseUrl.isNotBlank() && cfg.token.isNotBlank()) { "请先登录并连接后端，再生成正式导播配置" }
        // This is read before the SYNCING save, so a failure rebuilds from the pre-sync record and
        // keeps its serverConfigId and packageIds.
        val existing = record(config.configId)
        save((existing ?: FormalDirectorSyncRecord(localConfigId = config.configId))
            .copy(state = FormalServerSyncState.SYNCING, lastError = "", updatedAt = System.currentTimeMillis()))
        return try {
            val response = backend.createFormalDirectorConfig(cfg.baseUrl, cfg.token, buildFormalDirectorRequest(draft, config)).getOrThrow()
            // This mismatch is thrown inside the try, so it is also stored as SYNC_FAILED.
            require(response.configId == config.configId) { "后端返回的正式配置ID与当前配置不一致" }
            // If two packages share a moduleType, the later one wins.
            val packageIds = response.packages.associate { it.moduleType to it.packageId }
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
            save((existing ?: FormalDirectorSyncRecord(localConfigId = config.configId)).copy(
                state = FormalServerSyncState.SYNC_FAILED,
                lastError = err.message.orEmpty().take(500),
                updatedAt = System.currentTimeMillis(),
            ))
            // Rethrown after the failure is recorded, so callers see both.
            throw err
        }
    }

    suspend fun generateAllPendingFixedAudio(configId: String): Int {
        val record = requireNotNull(record(configId)) { "当前配置尚未同步到服务器" }
        require(record.state == FormalServerSyncState.FORMAL_SERVER) { "当前配置尚未完成服务器同步" }
        val cfg = settings.settingsFlow.first()
        // Device ids of zero or below count as unbound.
        val deviceId = cfg.backendDeviceId?.takeIf { it > 0 } ?: throw IllegalArgumentException("请先重新绑定当前安卓设备")
        val snap = backend.formalDirectorConfigSnapshot(cfg.baseUrl, cfg.token, record.serverConfigId).getOrThrow()
        val pending = snap.scriptItems
            .filter { it.moduleType in setOf("COLD", "URGENCY") && it.enabled && it.audioStatus !in setOf("AUDIO_READY", "UPLOADED_AUDIO_READY") }
            .map { it.scriptItemId }
        // When nothing is pending, the backend is not called.
        if (pending.isEmpty()) return 0
        val result = backend.generateFixedAudio(cfg.baseUrl, cfg.token, pending, deviceId, "wizard-formal-${record.serverConfigId}").getOrThrow()
        // Any failed item throws, even when others succeeded, and the success count is lost.
        require(result.failedCount == 0) { "有${result.failedCount}条正式音频生成失败，请重试失败项" }
        return result.successCount
    }

    suspend fun generateFixedAudioForTexts(configId: String, texts: List<String>): Pair<Int, Int> {
        // For example, [" a ", "a", ""] becomes ["a"].
        val normalized = texts.map(String::trim).filter(String::isNotBlank).distinct()
        if (normalized.isEmpty()) return 0 to 0
        val record = requireNotNull(record(configId)) { "当前配置尚未同步到服务器" }
        require(record.state == FormalServerSyncState.FORMAL_SERVER) { "当前配置尚未完成服务器同步" }
        val cfg = settings.settingsFlow.first()
        val deviceId = cfg.backendDeviceId?.takeIf { it > 0 } ?: throw IllegalArgumentException("请先重新绑定当前安卓设备")
        val snap = backend.formalDirectorConfigSnapshot(cfg.baseUrl, cfg.token, record.serverConfigId).getOrThrow()
        val wanted = normalized.toSet()
        val selected = snap.scriptItems
            .filter { it.moduleType in setOf("COLD", "URGENCY") && it.text.trim() in wanted }
            .map { it.scriptItemId }
        // When no text matches, every normalized text is counted as failed without calling the
        // backend.
        if (selected.isEmpty()) return 0 to normalized.size
        val result = backend.generateFixedAudio(cfg.baseUrl, cfg.token, selected, deviceId, "manual-${record.serverConfigId}").getOrThrow()
        return result.successCount to result.failedCount
    }

    suspend fun remove(configId: String) {
        app.formalDirectorSyncDataStore.edit { preferences ->
            val records = parse(preferences[Keys.RECORDS].orEmpty())
            preferences[Keys.RECORDS] = encode(records.filterNot { it.localConfigId == configId })
        }
    }

    suspend fun deleteFormalAndRemove(configId: String) {
        val record = record(configId)
        // The server copy is deleted only for FORMAL_SERVER records. If that delete fails, it
        // throws and the local record stays.
        if (record != null && record.state == FormalServerSyncState.FORMAL_SERVER) {
            val cfg = settings.settingsFlow.first()
            backend.deleteFormalDirectorConfig(cfg.baseUrl, cfg.token, record.serverConfigId).getOrThrow()
        }
        remove(configId)
    }

    private suspend fun save(record: FormalDirectorSyncRecord) {
        // Reading, changing and writing inside one edit block keeps concurrent saves from
        // overwriting each other's records.
        app.formalDirectorSyncDataStore.edit { preferences ->
            val current = parse(preferences[Keys.RECORDS].orEmpty()).toMutableList()
            // Removing before appending keeps at most one record per localConfigId. The updated
            // record moves to the end of the list.
            current.removeAll { it.localConfigId == record.localConfigId }
            current += record
            preferences[Keys.RECORDS] = encode(current)
        }
    }

    // A missing or non-string localConfigId, or any other parse failure, makes the whole list come
    // back empty. The next save then writes only its own record.
    fun parse(raw: String): List<FormalDirectorSyncRecord> = runCatching {
        // This return leaves parse itself, because runCatching is inline.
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
