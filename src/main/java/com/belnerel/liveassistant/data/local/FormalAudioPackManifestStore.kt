/*
 * Persists formal audio pack manifests as a single JSON array string in a Preferences DataStore,
 * with one manifest per config id. Every write runs inside `edit`: it parses the current string,
 * changes the list and serializes it back, so each change is a read-modify-write over the whole
 * list. Written or moved manifests are placed at the front of the list. Parsing is lenient:
 * unreadable JSON gives an empty list, manifests without a `configId` and assets without a
 * `speechItemId` are dropped, and unknown status names fall back to defaults.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.belnerel.liveassistant.domain.model.FormalAudioAssetManifestItem
import com.belnerel.liveassistant.domain.model.FormalAudioManifestAssetStatus
import com.belnerel.liveassistant.domain.model.FormalAudioPackManifest
import com.belnerel.liveassistant.domain.model.FormalAudioPackStatus
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * Declared at top level so every store instance uses the one DataStore registered under this file
 * name.
 */
private val Context.formalAudioPackManifestDataStore by preferencesDataStore(
    name = "formal_audio_pack_manifest_store"
)

/**
 * 正式音频资产清单本地存储（DataStore JSON）。
 */
class FormalAudioPackManifestStore(private val context: Context) {

    // One key holds the entire serialized array; there is no per-manifest key.
    private object Keys {
        val JSON = stringPreferencesKey("formal_audio_pack_manifests_json")
    }

    // Re-parses the whole list on every emission; a missing or blank value emits an empty list.
    val manifestsFlow: Flow<List<FormalAudioPackManifest>> =
        context.formalAudioPackManifestDataStore.data.map { prefs ->
            parse(prefs[Keys.JSON].orEmpty())
        }

    // Emits the first manifest with the given id, or null when there is none.
    fun manifestFlow(configId: String): Flow<FormalAudioPackManifest?> =
        manifestsFlow.map { it.firstOrNull { m -> m.configId == configId } }

    // A blank `configId` throws `IllegalArgumentException`. The new manifest replaces any entry
    // with the same id and goes first, so `[A, B]` upserting `B'` becomes `[B', A]`.
    suspend fun upsert(manifest: FormalAudioPackManifest) {
        require(manifest.configId.isNotBlank())
        context.formalAudioPackManifestDataStore.edit { prefs ->
            val list = parse(prefs[Keys.JSON].orEmpty())
            val merged = listOf(manifest) + list.filter { it.configId != manifest.configId }
            prefs[Keys.JSON] = toJson(merged)
        }
    }

    // Returns how many entries were removed. This is normally 0 or 1, but a stored list holding
    // two entries with the same id returns 2. The list is rewritten even when nothing matched.
    suspend fun deleteByConfigId(configId: String): Int {
        var deleted = 0
        context.formalAudioPackManifestDataStore.edit { prefs ->
            val list = parse(prefs[Keys.JSON].orEmpty())
            val next = list.filter { it.configId != configId }
            deleted = list.size - next.size
            prefs[Keys.JSON] = toJson(next)
        }
        return deleted
    }

    // Removing the key makes `manifestsFlow` emit an empty list.
    suspend fun clearAll() {
        context.formalAudioPackManifestDataStore.edit { prefs ->
            prefs.remove(Keys.JSON)
        }
    }

    // Returns 1 only when the old id exists and the new id is unused. Otherwise `return@edit`
    // leaves the stored value untouched and 0 is returned.
    suspend fun migrateConfigId(oldConfigId: String, newConfigId: String): Int {
        var migrated = 0
        context.formalAudioPackManifestDataStore.edit { prefs ->
            val list = parse(prefs[Keys.JSON].orEmpty())
            val old = list.firstOrNull { it.configId == oldConfigId } ?: return@edit
            if (list.any { it.configId == newConfigId }) return@edit
            // A migrated asset is marked `STALE` with a note so its files get re-verified, and the
            // pack becomes `PARTIAL`.
            val updatedAssets = old.assets.map { asset ->
                asset.copy(
                    configId = newConfigId,
                    status = FormalAudioManifestAssetStatus.STALE,
                    lastError = "config migrated; verify formal file mapping",
                )
            }
            val migratedManifest = old.copy(
                configId = newConfigId,
                assets = updatedAssets,
                packStatus = FormalAudioPackStatus.PARTIAL,
                updatedAt = System.currentTimeMillis(),
            )
            val next = listOf(migratedManifest) + list.filter { it.configId != oldConfigId }
            prefs[Keys.JSON] = toJson(next)
            migrated = 1
        }
        return migrated
    }

    // Returns 1 when the source exists, otherwise 0 with nothing written. Each asset gets a fresh
    // `audioAssetId`, and its pack and item ids are remapped through the maps; an id missing from
    // a map becomes empty. An asset whose item id has no mapping therefore gets a blank
    // `speechItemId` and is dropped by `parseAssets` on the next read. URLs, file paths, size,
    // timestamps and attempt counts are cleared, and the status is reset to `PENDING`.
    suspend fun copyByConfigId(
        sourceConfigId: String,
        targetConfigId: String,
        speechPackIdMap: Map<String, String>,
        speechItemIdMap: Map<String, String>,
    ): Int {
        var copied = 0
        context.formalAudioPackManifestDataStore.edit { prefs ->
            val list = parse(prefs[Keys.JSON].orEmpty())
            val source = list.firstOrNull { it.configId == sourceConfigId } ?: return@edit
            val now = System.currentTimeMillis()
            val mappedAssets = source.assets.map { asset ->
                asset.copy(
                    audioAssetId = UUID.randomUUID().toString(),
                    configId = targetConfigId,
                    speechPackId = speechPackIdMap[asset.speechPackId].orEmpty(),
                    speechItemId = speechItemIdMap[asset.speechItemId].orEmpty(),
                    audioUrl = "",
                    localFilePath = "",
                    temporaryFilePath = "",
                    fileSize = 0L,
                    generatedAt = 0L,
                    downloadedAt = 0L,
                    verifiedAt = 0L,
                    lastAttemptAt = 0L,
                    attemptCount = 0,
                    status = FormalAudioManifestAssetStatus.PENDING,
                    lastError = "copied configuration requires its own audio package",
                )
            }
            val target = source.copy(
                configId = targetConfigId,
                speechPackId = speechPackIdMap[source.speechPackId].orEmpty(),
                assets = mappedAssets,
                packStatus = FormalAudioPackStatus.NOT_STARTED,
                createdAt = now,
                updatedAt = now,
                lastError = "",
            )
            // Any existing manifest for the target id is replaced. When source and target ids are
            // equal, the source itself is overwritten by the copy.
            prefs[Keys.JSON] = toJson(listOf(target) + list.filter { it.configId != targetConfigId })
            copied = 1
        }
        return copied
    }

    // The keys written here must match the names read back in `parse` and `parseAssets`; a renamed
    // key reads back as an empty string or 0.
    private fun toJson(items: List<FormalAudioPackManifest>): String {
        val arr = JSONArray()
        items.forEach { m ->
            arr.put(JSONObject().apply {
                put("configId", m.configId)
                put("speechPackId", m.speechPackId)
                put("speechPackVersion", m.speechPackVersion)
                put("currentSpeakerId", m.currentSpeakerId)
                put("provider", m.provider)
                put("voiceVersion", m.voiceVersion)
                put("packStatus", m.packStatus.name)
                put("createdAt", m.createdAt)
                put("updatedAt", m.updatedAt)
                put("lastError", m.lastError)
                put("assets", JSONArray().apply {
                    m.assets.forEach { put(it.toJson()) }
                })
            })
        }
        return arr.toString()
    }

    private fun FormalAudioAssetManifestItem.toJson(): JSONObject = JSONObject().apply {
        put("audioAssetId", audioAssetId)
        put("configId", configId)
        put("speechPackId", speechPackId)
        put("speechItemId", speechItemId)
        // Module keys are stored as a JSON array of strings.
        put("moduleKeys", JSONArray(moduleKeys))
        put("text", text)
        put("textFingerprint", textFingerprint)
        put("speakerId", speakerId)
        put("provider", provider)
        put("voiceVersion", voiceVersion)
        put("audioUrl", audioUrl)
        put("localFilePath", localFilePath)
        put("temporaryFilePath", temporaryFilePath)
        put("fileSize", fileSize)
        put("mimeType", mimeType)
        put("createdAt", createdAt)
        put("generatedAt", generatedAt)
        put("downloadedAt", downloadedAt)
        put("verifiedAt", verifiedAt)
        put("lastAttemptAt", lastAttemptAt)
        put("attemptCount", attemptCount)
        put("lastError", lastError)
        put("status", status.name)
    }

    // Any exception while parsing yields an empty list for the whole document. A write that
    // follows such a failure starts from that empty list and replaces the stored string.
    private fun parse(raw: String): List<FormalAudioPackManifest> {
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    // Entries that are not objects are skipped. Missing fields read as `""` for
                    // strings and 0 for numbers.
                    val o = arr.optJSONObject(i) ?: continue
                    val configId = o.optString("configId")
                    if (configId.isBlank()) continue
                    val assets = parseAssets(o.optJSONArray("assets"))
                    add(
                        FormalAudioPackManifest(
                            configId = configId,
                            speechPackId = o.optString("speechPackId"),
                            speechPackVersion = o.optString("speechPackVersion"),
                            currentSpeakerId = o.optString("currentSpeakerId"),
                            provider = o.optString("provider"),
                            voiceVersion = o.optString("voiceVersion"),
                            packStatus = enumOr(
                                o.optString("packStatus"),
                                FormalAudioPackStatus.NOT_STARTED,
                            ),
                            assets = assets,
                            createdAt = o.optLong("createdAt"),
                            updatedAt = o.optLong("updatedAt"),
                            lastError = o.optString("lastError"),
                        )
                    )
                }
            }
        }.getOrElse { emptyList() }
    }

    // A missing `assets` array yields no assets, not an error.
    private fun parseAssets(arr: JSONArray?): List<FormalAudioAssetManifestItem> {
        if (arr == null) return emptyList()
        val list = mutableListOf<FormalAudioAssetManifestItem>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val itemId = o.optString("speechItemId")
            if (itemId.isBlank()) continue
            val moduleKeys = o.optJSONArray("moduleKeys")?.let { ja ->
                buildList {
                    for (j in 0 until ja.length()) {
                        // Blank module keys are dropped, so `["a", ""]` reads back as `["a"]`.
                        val k = ja.optString(j)
                        if (k.isNotBlank()) add(k)
                    }
                }
            }.orEmpty()
            list.add(
                FormalAudioAssetManifestItem(
                    audioAssetId = o.optString("audioAssetId"),
                    configId = o.optString("configId"),
                    speechPackId = o.optString("speechPackId"),
                    speechItemId = itemId,
                    moduleKeys = moduleKeys,
                    text = o.optString("text"),
                    textFingerprint = o.optString("textFingerprint"),
                    speakerId = o.optString("speakerId"),
                    provider = o.optString("provider"),
                    voiceVersion = o.optString("voiceVersion"),
                    audioUrl = o.optString("audioUrl"),
                    localFilePath = o.optString("localFilePath"),
                    temporaryFilePath = o.optString("temporaryFilePath"),
                    fileSize = o.optLong("fileSize"),
                    mimeType = o.optString("mimeType", "audio/mpeg"),
                    createdAt = o.optLong("createdAt"),
                    generatedAt = o.optLong("generatedAt"),
                    downloadedAt = o.optLong("downloadedAt"),
                    verifiedAt = o.optLong("verifiedAt"),
                    lastAttemptAt = o.optLong("lastAttemptAt"),
                    attemptCount = o.optInt("attemptCount"),
                    lastError = o.optString("lastError"),
                    status = enumOr(
                        o.optString("status"),
                        FormalAudioManifestAssetStatus.PENDING,
                    ),
                )
            )
        }
        return list
    }

    // Any unknown or empty name returns the default. For example `""` gives `NOT_STARTED` for a
    // pack and `PENDING` for an asset.
    private inline fun <reified T : Enum<T>> enumOr(name: String, default: T): T =
        runCatching { enumValueOf<T>(name) }.getOrDefault(default)
}
