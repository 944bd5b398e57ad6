/*
 * Downloads a formal server config's enabled COLD and URGENCY fixed audio to the device, checks
 * each file by length and SHA-256, and records the result as a manifest. synchronize checks the
 * sync record and backend login settings, fetches the config snapshot and passes it to
 * synchronizeSnapshot, which calls ensureLocalAsset for each script item and saves a manifest only
 * when every expected file verifies. All manifests are kept as one JSON array under a single
 * preferences key, so every read parses the whole array and every write re-encodes it. A
 * process-wide mutex runs synchronize calls one at a time.
 */
package com.belnerel.liveassistant.data.remote

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.remote.dto.BossFormalConfigSnapshot
import com.belnerel.liveassistant.data.remote.dto.BossFormalFixedAudioAsset
import com.belnerel.liveassistant.data.remote.dto.FormalServerSyncState
import com.belnerel.liveassistant.ui.live.LiveAudioFileCache
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * A top-level delegate, so the app holds a single DataStore instance for this file name, as
 * DataStore requires.
 */
private val Context.formalServerAudioCacheDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "formal_server_audio_cache",
)

/**
 * The backend is also handed to the internal FormalDirectorSyncRepository, so a substituted
 * backend serves both that repository and the snapshot and audio downloads here.
 */
class FormalServerAudioCacheRepository(
    context: Context,
    private val backend: BossBackendApi = BossBackendClient(),
) {
    private val app = context.applicationContext
    private val settingsStore = BossBackendSettingsStore(app)
    private val syncStore = FormalDirectorSyncRepository(app, backend)
    // Emits the full list whenever the stored JSON changes; a missing key or unparseable JSON
    // yields an empty list rather than an error.
    val manifestsFlow: Flow<List<FormalServerAudioCacheManifest>> =
        app.formalServerAudioCacheDataStore.data.map { parseManifests(it[Keys.MANIFESTS].orEmpty()) }

    // Emits null when no manifest has this local config id; save keeps at most one per id, so the
    // first match is the only one.
    fun manifestFlow(configId: String): Flow<FormalServerAudioCacheManifest?> =
        manifestsFlow.map { manifests -> manifests.firstOrNull { it.localConfigId == configId } }

    // One-shot read of the current stored value, using the same lookup as manifestFlow.
    suspend fun manifest(configId: String): FormalServerAudioCacheManifest? =
        manifestsFlow.first().firstOrNull { it.localConfigId == configId }

    // Each check below throws IllegalArgumentException before any network or file work: no sync
    // record, a record not in FORMAL_SERVER state, or a blank base URL or token. The lock is held
    // through download and save, so a second call for any config waits until this one finishes.
    suspend fun synchronize(configId: String): FormalServerAudioCacheManifest = operationMutex.withLock {
        val record = syncStore.record(configId)
            ?: throw IllegalArgumentException("当前配置尚未同步到服务器")
        if (record.state != FormalServerSyncState.FORMAL_SERVER) {
            throw IllegalArgumentException("当前配置尚未成为正式服务器配置")
        }
        val settings = settingsStore.settingsFlow.first()
        if (settings.baseUrl.isBlank() || settings.token.isBlank()) {
            throw IllegalArgumentException("请先登录并连接后端")
        }
        // getOrThrow rethrows the backend failure as is; the snapshot id must then equal the
        // record's server id, otherwise the audio package belongs to another config and is
        // rejected.
        val snapshot = backend.formalDirectorConfigSnapshot(settings.baseUrl, settings.token, record.serverConfigId)
            .getOrThrow()
        if (snapshot.configId != record.serverConfigId) {
            throw IllegalArgumentException("服务器返回了错误的配置音频包")
        }
        synchronizeSnapshot(configId, record.serverConfigId, snapshot, settings.baseUrl, settings.token)
    }

    // Drops only the stored manifest; audio files written by ensureLocalAsset stay on disk. Runs
    // without operationMutex and relies on DataStore's edit to apply the read-modify-write as one
    // transaction.
    suspend fun remove(configId: String) {
        app.formalServerAudioCacheDataStore.edit { preferences ->
            val updated = parseManifests(preferences[Keys.MANIFESTS].orEmpty())
                .filterNot { it.localConfigId == configId }
            preferences[Keys.MANIFESTS] = encodeManifests(updated)
        }
    }

    // Wipes every key in this DataStore, which holds only the manifests, and leaves audio files on
    // disk.
    suspend fun clearAll() {
        app.formalServerAudioCacheDataStore.edit { it.clear() }
    }

    private suspend fun synchronizeSnapshot(
        localConfigId: String,
        serverConfigId: String,
        snapshot: BossFormalConfigSnapshot,
        baseUrl: String,
        token: String,
    ): FormalServerAudioCacheManifest {
        // Sorting keeps entry order stable across runs: items COLD/b, URGENCY/a, COLD/a become
        // COLD/a, COLD/b, URGENCY/a. Disabled items and other module types are neither downloaded
        // nor counted.
        val expected = snapshot.scriptItems
            .filter { it.enabled && it.moduleType in FIXED_MODULES }
            .sortedWith(compareBy({ it.moduleType }, { it.scriptItemId }))
        val assetById = snapshot.fixedAudioAssets.associateBy { it.audioId }
        // A missing or unready asset throws out of map, so the whole call fails and no manifest is
        // saved, though files already fetched for earlier items stay on disk and pass matches on
        // the next run.
        val entries = expected.map { item ->
            val asset = assetById[item.audioId]
                ?: throw IllegalArgumentException("${item.moduleType}话术尚未生成正式音频")
            if (asset.status !in READY_AUDIO_STATUSES || asset.audioUrl.isBlank()) {
                throw IllegalArgumentException("${item.moduleType}正式音频尚未就绪")
            }
            // Returns the existing file when it already matches the asset, so a repeat sync skips
            // the download.
            val path = ensureLocalAsset(localConfigId, item.scriptItemId, asset, baseUrl, token)
            // The entry stores the server hash lowercased and the size read back from disk, so
            // isVerifiedEntry later compares against what was actually written.
            FormalServerAudioCacheEntry(
                scriptItemId = item.scriptItemId,
                audioId = asset.audioId,
                moduleType = item.moduleType,
                text = item.text,
                localFilePath = path,
                sha256 = asset.sha256.lowercase(Locale.ROOT),
                fileSize = File(path).length(),
                updatedAt = System.currentTimeMillis(),
            )
        }
        // Re-reads and hashes every file instead of trusting the download step, so a file altered
        // after ensureLocalAsset returned lowers the count.
        val verifiedCount = entries.count(::isVerifiedEntry)
        // complete needs at least one expected item: a snapshot with no enabled COLD or URGENCY
        // items gives expectedCount 0, complete false, and the throw below.
        val manifest = FormalServerAudioCacheManifest(
            localConfigId = localConfigId,
            serverConfigId = serverConfigId,
            entries = entries,
            expectedCount = expected.size,
            verifiedCount = verifiedCount,
            complete = expected.isNotEmpty() && verifiedCount == expected.size,
            updatedAt = System.currentTimeMillis(),
        )
        // save is reached only past this check, so a stored manifest always describes a full,
        // verified set.
        if (!manifest.complete) {
            throw IllegalArgumentException("正式固定音频尚未完整下载到手机")
        }
        save(manifest)
        return manifest
    }

    // Runs on the IO dispatcher because it hashes, downloads and writes files. Size and hash are
    // checked on the downloaded bytes before anything touches disk; a zero or negative
    // asset.fileSize or a blank sha256 skips that check.
    private suspend fun ensureLocalAsset(
        configId: String,
        scriptItemId: String,
        asset: BossFormalFixedAudioAsset,
        baseUrl: String,
        token: String,
    ): String = withContext(Dispatchers.IO) {
        val target = File(LiveAudioFileCache.formalAssetPath(app, configId, scriptItemId))
        if (matches(target, asset)) return@withContext target.absolutePath
        // A target without a parent directory skips creation; a missing directory that mkdirs
        // cannot create aborts before the download.
        target.parentFile?.let { directory ->
            if (!directory.exists() && !directory.mkdirs()) {
                throw IllegalStateException("无法创建正式音频目录")
            }
        }
        val bytes = backend.downloadFormalScriptAudio(baseUrl, token, asset.audioUrl).getOrThrow()
        if (asset.fileSize > 0L && bytes.size.toLong() != asset.fileSize) {
            throw IllegalArgumentException("正式音频长度校验失败")
        }
        if (asset.sha256.isNotBlank() && !sha256(bytes).equals(asset.sha256, ignoreCase = true)) {
            throw IllegalArgumentException("正式音频SHA256校验失败")
        }
        // Write to a ".part" file first, verify it, then rename over the target.
        val temp = File(target.absolutePath + ".part").apply { delete() }
        try {
            // flush then fd.sync push the bytes to storage before the rename makes them visible
            // under the target name.
            FileOutputStream(temp).use { output ->
                output.write(bytes)
                output.flush()
                output.fd.sync()
            }
            // allowPartial lets matches accept the .part name; without it this check would always
            // fail.
            if (!matches(temp, asset, allowPartial = true)) {
                throw IllegalArgumentException("正式音频临时文件校验失败")
            }
            // The old target is removed before the rename, and the renamed file is checked once
            // more under its final name.
            if (target.exists() && !target.delete()) {
                throw IllegalStateException("无法替换旧正式音频")
            }
            if (!temp.renameTo(target) || !matches(target, asset)) {
                throw IllegalStateException("正式音频原子落盘失败")
            }
            target.absolutePath
        } catch (error: Throwable) {
            temp.delete()
            throw error
        }
    }

    // Replaces any manifest with the same local config id and appends the new one at the end,
    // keeping at most one per config.
    private suspend fun save(manifest: FormalServerAudioCacheManifest) {
        app.formalServerAudioCacheDataStore.edit { preferences ->
            val retained = parseManifests(preferences[Keys.MANIFESTS].orEmpty())
                .filterNot { it.localConfigId == manifest.localConfigId } + manifest
            preferences[Keys.MANIFESTS] = encodeManifests(retained)
        }
    }

    private object Keys {
        /**
         * All manifests share this one string key.
         */
        val MANIFESTS = stringPreferencesKey("manifests_json")
    }

    companion object {
        /**
         * Lives in the companion object, so it is shared by every repository instance in the
         * process.
         */
        private val operationMutex = Mutex()
        /**
         * Only script items of these module types are downloaded and counted.
         */
        private val FIXED_MODULES = setOf("COLD", "URGENCY")
        /**
         * Asset statuses accepted as downloadable; any other status makes synchronizeSnapshot
         * throw.
         */
        private val READY_AUDIO_STATUSES = setOf("READY", "AUDIO_READY", "UPLOADED_AUDIO_READY")

        /**
         * Re-verifies on disk, hashing every file, so each call reads all cached audio in full.
         * Every count must agree: expectedCount 3 needs verifiedCount 3, exactly 3 entries and all
         * 3 files still passing isVerifiedEntry; null or another config id gives false.
         */
        fun isComplete(manifest: FormalServerAudioCacheManifest?, configId: String): Boolean =
            manifest != null &&
                manifest.localConfigId == configId &&
                manifest.complete &&
                manifest.expectedCount > 0 &&
                manifest.verifiedCount == manifest.expectedCount &&
                manifest.entries.size == manifest.expectedCount &&
                manifest.entries.all(::isVerifiedEntry)

        /**
         * Size and hash checks are skipped when the stored fileSize is zero or negative or the
         * stored sha256 is blank, as in entries parsed from JSON lacking those fields.
         */
        private fun isVerifiedEntry(entry: FormalServerAudioCacheEntry): Boolean {
            val file = File(entry.localFilePath)
            return LiveAudioFileCache.isReadyLocalAudioFile(entry.localFilePath) &&
                (entry.fileSize <= 0L || file.length() == entry.fileSize) &&
                (entry.sha256.isBlank() || sha256(file).equals(entry.sha256, ignoreCase = true))
        }

        /**
         * Files under 32 bytes never match, whatever the asset says. Names ending in .part are
         * rejected unless allowPartial is set, which only the temp-file check in ensureLocalAsset
         * does.
         */
        private fun matches(file: File, asset: BossFormalFixedAudioAsset, allowPartial: Boolean = false): Boolean {
            if (!file.isFile || !file.canRead() || file.length() < 32L) return false
            if (!allowPartial && file.name.endsWith(".part")) return false
            return (asset.fileSize <= 0L || file.length() == asset.fileSize) &&
                (asset.sha256.isBlank() || sha256(file).equals(asset.sha256, ignoreCase = true))
        }

        /**
         * Lower-case hex, two digits per byte, so a SHA-256 digest is always 64 characters,
         * matching the lowercased hash stored in entries.
         */
        private fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /**
         * Streams the file in DEFAULT_BUFFER_SIZE chunks instead of loading it whole; read returns
         * -1 at end of file, and a zero-length read is skipped.
         */
        private fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (read > 0) digest.update(buffer, 0, read)
                }
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        /**
         * Any exception while parsing, such as malformed JSON, empties the whole list rather than
         * part of it; the next save or remove then writes back only what it sees, so earlier
         * manifests are lost. Non-object items are skipped, and missing fields fall back to opt
         * defaults: empty string, 0 or false.
         */
        private fun parseManifests(raw: String): List<FormalServerAudioCacheManifest> {
            if (raw.isBlank()) return emptyList()
            return runCatching {
                val array = JSONArray(raw)
                buildList {
                    for (index in 0 until array.length()) {
                        val item = array.optJSONObject(index) ?: continue
                        val entriesJson = item.optJSONArray("entries") ?: JSONArray()
                        add(
                            FormalServerAudioCacheManifest(
                                localConfigId = item.optString("localConfigId"),
                                serverConfigId = item.optString("serverConfigId"),
                                expectedCount = item.optInt("expectedCount"),
                                verifiedCount = item.optInt("verifiedCount"),
                                complete = item.optBoolean("complete"),
                                updatedAt = item.optLong("updatedAt"),
                                entries = buildList {
                                    for (entryIndex in 0 until entriesJson.length()) {
                                        val entry = entriesJson.optJSONObject(entryIndex) ?: continue
                                        add(
                                            FormalServerAudioCacheEntry(
                                                scriptItemId = entry.optString("scriptItemId"),
                                                audioId = entry.optString("audioId"),
                                                moduleType = entry.optString("moduleType"),
                                                text = entry.optString("text"),
                                                localFilePath = entry.optString("localFilePath"),
                                                sha256 = entry.optString("sha256"),
                                                fileSize = entry.optLong("fileSize"),
                                                updatedAt = entry.optLong("updatedAt"),
                                            ),
                                        )
                                    }
                                },
                            ),
                        )
                    }
                }
            }.getOrDefault(emptyList())
        }

        /**
         * Writes the same keys parseManifests reads; renaming a key on one side only would make
         * stored values read back as defaults.
         */
        private fun encodeManifests(manifests: List<FormalServerAudioCacheManifest>): String {
            val array = JSONArray()
            manifests.forEach { manifest ->
                val entries = JSONArray()
                manifest.entries.forEach { entry ->
                    entries.put(
                        JSONObject()
                            .put("scriptItemId", entry.scriptItemId)
                            .put("audioId", entry.audioId)
                            .put("moduleType", entry.moduleType)
                            .put("text", entry.text)
                            .put("localFilePath", entry.localFilePath)
                            .put("sha256", entry.sha256)
                            .put("fileSize", entry.fileSize)
                            .put("updatedAt", entry.updatedAt),
                    )
                }
                array.put(
                    JSONObject()
                        .put("localConfigId", manifest.localConfigId)
                        .put("serverConfigId", manifest.serverConfigId)
                        .put("expectedCount", manifest.expectedCount)
                        .put("verifiedCount", manifest.verifiedCount)
                        .put("complete", manifest.complete)
                        .put("updatedAt", manifest.updatedAt)
                        .put("entries", entries),
                )
            }
            return array.toString()
        }
    }
}
