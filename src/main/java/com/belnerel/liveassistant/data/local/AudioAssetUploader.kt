/*
 * Queues cold_scene script entries that have local audio and uploads them to the backend asset
 * store, keyed by a SHA-256 fingerprint of each entry's text. enqueue and backfillReadyEntries
 * only edit the persisted queue under queueMutex. drain snapshots that queue, uploads each item
 * through uploadOne without holding queueMutex, then merges results into a freshly loaded queue.
 * drainMutex keeps two drains from overlapping, and queueMutex keeps queue read-modify-write steps
 * from interleaving.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import android.util.Log
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.domain.model.ScriptEntry
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 把本机词条音频上传到后端资产库。
 *
 * 设计原则：
 * - **离线优先**：[enqueue] 只写本机队列；由 [drain] 再上传。
 * - **补录**：从 [ScriptEntryStore] 扫描「已有音频但尚未入队」的词条。
 * - **内容寻址**：指纹 = SHA256(textContent)，文案变更后旧的队列项会被跳过。
 * - **串行**：上传用 [drainMutex] 互斥锁串行执行。
 */
object AudioAssetUploader {

    /**
     * Guards every load-then-save of the upload queue so concurrent callers do not overwrite each
     * other's additions or removals.
     */
    private val queueMutex = Mutex()
    /**
     * Held for a whole drain, so a second caller waits rather than uploading the same items twice.
     */
    private val drainMutex = Mutex()

    private fun sha256(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving a 64-character fingerprint.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /** 入队（不立刻走网络）。 */
    suspend fun enqueue(context: Context, configId: String, entryId: String) {
        val appContext = context.applicationContext
        // Any failure reading entries, or an unknown entryId, makes the call return without
        // queuing anything.
        val entry = runCatching {
            val entries = ScriptEntryStore(appContext).entriesFor(configId, "cold_scene")
            entries.firstOrNull { it.entryId == entryId }
        }.getOrNull() ?: return
        val fingerprint = sha256(entry.textContent)
        val store = AudioAssetUploadQueueStore(appContext)
        queueMutex.withLock {
            val pending = store.load()
            // A duplicate must match configId, entryId and fingerprint, so a changed text queues a
            // new item beside the old one.
            val exists = pending.any { it.configId == configId && it.entryId == entryId && it.fingerprint == fingerprint }
            if (exists) return
            store.save(pending + PendingAudioUpload(configId, entryId, fingerprint))
        }
    }

    /**
     * 补录：扫描全部「有本地音频文件」的 cold_scene 词条，若队列里还没有，则入队（最多保留 500 条）。
     */
    suspend fun backfillReadyEntries(context: Context, configId: String) {
        if (configId.isBlank()) return
        val appContext = context.applicationContext
        val entryStore = ScriptEntryStore(appContext)
        val entries = runCatching {
            entryStore
                .entriesFor(configId, "cold_scene")
                .filter { it.localAudioPath.isNotBlank() && runCatching { File(it.localAudioPath).isFile }.getOrDefault(false) }
        }.getOrDefault(emptyList())
        if (entries.isEmpty()) return
        val store = AudioAssetUploadQueueStore(appContext)
        queueMutex.withLock {
            val pending = store.load()
            val toAdd = entries
                .filter { entry ->
                    val fp = sha256(entry.textContent)
                    // An entry is skipped when any pending item has its entryId and current
                    // fingerprint.
                    !pending.any { it.entryId == entry.entryId && it.fingerprint == fp }
                }
                .map { entry ->
                    PendingAudioUpload(configId, entry.entryId, sha256(entry.textContent))
                }
            if (toAdd.isEmpty()) return
            // The cap keeps the oldest items: with 480 pending and 30 new, the last 10 new items
            // are not saved.
            store.save((pending + toAdd).take(500))
        }
        Log.i("BossAudioAsset", "补录待上传音频 ${entries.size} 条")
    }

    /** 把队列里所有待上传资产推向后端；串行执行，失败项保留在队列中。 */
    suspend fun drain(context: Context) {
        val appContext = context.applicationContext
        val store = AudioAssetUploadQueueStore(appContext)
        drainMutex.withLock {
            // Only the snapshot read holds queueMutex, so enqueue and backfill can still run
            // during slow uploads.
            val pending = queueMutex.withLock { store.load() }
            if (pending.isEmpty()) return
            val succeeded = mutableListOf<Triple<String, String, String>>() // configId, entryId, fingerprint
            val stillFailing = mutableListOf<PendingAudioUpload>()
            for (item in pending) {
                // A thrown exception counts the same as a false result: the item is retried later.
                val uploaded = runCatching { uploadOne(appContext, item) }.getOrDefault(false)
                if (uploaded) {
                    succeeded += Triple(item.configId, item.entryId, item.fingerprint)
                } else {
                    stillFailing += item
                }
            }
            // 重新读一次最新队列，避免和 enqueue / backfill 并发相撞。
            queueMutex.withLock {
                val latest = store.load()
                val remaining = latest
                    .filterNot { succeeded.any { s -> s.first == it.configId && s.second == it.entryId && s.third == it.fingerprint } }
                    .let { it + stillFailing }
                    .distinctBy { Triple(it.configId, it.entryId, it.fingerprint) }
                store.save(remaining)
            }
            if (pending.size != stillFailing.size) {
                Log.i("BossAudioAsset", "音频资产上传：${pending.size - stillFailing.size}/${pending.size} 条成功")
            }
        }
    }

    private suspend fun uploadOne(context: Context, pending: PendingAudioUpload): Boolean {
        val store = ScriptEntryStore(context)
        val entry = store.entriesFor(pending.configId, "cold_scene")
            .firstOrNull { it.entryId == pending.entryId }
            ?: return true // 词条已不存在：当作成功移出队列，避免无限重试
        if (entry.localAudioPath.isBlank()) return false
        val fingerprint = sha256(entry.textContent)
        // 文案已变：旧队列项作废，当作成功移出队列
        if (pending.fingerprint.isNotBlank() && pending.fingerprint != fingerprint) return true
        val bytes = withContext(Dispatchers.IO) {
            runCatching {
                val file = File(entry.localAudioPath)
                // Files shorter than 512 bytes are treated as not ready, and the item stays
                // queued.
                if (!file.isFile || file.length() < 512) null else file.readBytes()
            }.getOrNull()
        } ?: return false
        val settings = BossBackendSettingsStore(context).settingsFlow.first()
        // Without a base URL or token, the item stays queued for a later drain.
        if (settings.baseUrl.isBlank() || settings.token.isBlank()) return false
        // 按 RIFF 文件头判断 mime。
        val mimeType = when {
            // Only the four-byte RIFF header is checked; any other content, including short files,
            // is labelled audio/mpeg.
            bytes.size >= 12 &&
                bytes[0] == 'R'.code.toByte() && bytes[1] == 'I'.code.toByte() &&
                bytes[2] == 'F'.code.toByte() && bytes[3] == 'F'.code.toByte() -> "audio/wav"
            else -> "audio/mpeg"
        }
        // The upload succeeds only when the result does not throw on getOrThrow; failures are
        // logged and leave the item queued.
        return runCatching {
            val client = BossBackendClient()
            client.uploadAudioAsset(
                baseUrl = settings.baseUrl,
                token = settings.token,
                configId = pending.configId,
                itemId = pending.entryId,
                textHash = fingerprint,
                text = entry.textContent,
                contentType = mimeType,
                bytes = bytes,
            ).getOrThrow()
        }.onFailure { error ->
            Log.w("BossAudioAsset", "上传失败 entry=${pending.entryId} mime=$mimeType err=${error.message}")
        }.isSuccess
    }
}
