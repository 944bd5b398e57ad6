/*
 * Keeps an in-memory list of SessionGeneratedAudio records, newest first, and mirrors it to
 * SharedPreferences as a single JSON array string. Each public method takes one lock, reads or
 * changes the list, and after a change rewrites the whole array through persistUnsafe. Without a
 * Context the preferences are null, so the store lives only in memory. The list is loaded once at
 * construction by parse. Status changes go through update, which stamps updatedAt, and the mark
 * methods never check the current status, so they can be called in any order.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import android.content.SharedPreferences
import com.belnerel.liveassistant.domain.model.GeneratedAudioStatus
import com.belnerel.liveassistant.domain.model.SessionGeneratedAudio
import org.json.JSONArray
import org.json.JSONObject

class SessionGeneratedAudioStore(
    context: Context? = null,
    storageName: String = "session_generated_audio_store",
) {
    private val lock = Any()
    private val preferences: SharedPreferences? =
        context?.applicationContext?.getSharedPreferences(storageName, Context.MODE_PRIVATE)
    /**
     * Loaded once when the object is built: a missing key reads as an empty string, which parse
     * turns into an empty list.
     */
    private val store: MutableList<SessionGeneratedAudio> =
        parse(preferences?.getString(JSON_KEY, "").orEmpty()).toMutableList()

    fun create(audio: SessionGeneratedAudio): SessionGeneratedAudio? = synchronized(lock) {
        // Duplicates are rejected only for a non-blank key, and null tells the caller nothing was
        // stored. A record with a blank key is always accepted, but parse skips such entries, so
        // it is not reloaded after a restart.
        if (audio.ttsIdempotencyKey.isNotBlank() && findByKeyUnsafe(audio.ttsIdempotencyKey) != null) {
            return null
        }
        // Inserting at index 0 keeps the list newest first, so the firstOrNull lookups return the
        // most recently created match.
        store.add(0, audio)
        persistUnsafe()
        audio
    }

    fun findByKey(key: String): SessionGeneratedAudio? = synchronized(lock) {
        findByKeyUnsafe(key)
    }

    fun findByGeneratedAudioId(id: String): SessionGeneratedAudio? = synchronized(lock) {
        store.firstOrNull { it.generatedAudioId == id }
    }

    fun update(id: String, transform: (SessionGeneratedAudio) -> SessionGeneratedAudio): SessionGeneratedAudio? =
        synchronized(lock) {
            val index = store.indexOfFirst { it.generatedAudioId == id }
            // An unknown id returns null and writes nothing.
            if (index == -1) return@synchronized null
            // The transform runs while the lock is held, and updatedAt is set after it, so any
            // updatedAt the transform writes is replaced.
            val updated = transform(store[index]).copy(updatedAt = System.currentTimeMillis())
            store[index] = updated
            persistUnsafe()
            updated
        }

    /**
     * Leaving out ttsTaskId overwrites any earlier task id with 0; markTtsReady behaves the same
     * way.
     */
    fun markRequestingTts(id: String, ttsTaskId: Long = 0L): SessionGeneratedAudio? = update(id) {
        it.copy(status = GeneratedAudioStatus.REQUESTING_TTS, ttsTaskId = ttsTaskId)
    }

    fun markTtsReady(id: String, audioUrl: String, ttsTaskId: Long = 0L): SessionGeneratedAudio? = update(id) {
        it.copy(status = GeneratedAudioStatus.TTS_READY, ttsTaskId = ttsTaskId, remoteAudioUrl = audioUrl)
    }

    fun markDownloading(id: String, partPath: String = ""): SessionGeneratedAudio? = update(id) {
        // A blank partPath keeps the stored localPartPath; for example, markDownloading(id) on a
        // record with "a.part" leaves "a.part" in place.
        it.copy(status = GeneratedAudioStatus.DOWNLOADING, localPartPath = partPath.ifBlank { it.localPartPath })
    }

    fun markVerifying(id: String, partPath: String = ""): SessionGeneratedAudio? = update(id) {
        it.copy(status = GeneratedAudioStatus.VERIFYING, localPartPath = partPath.ifBlank { it.localPartPath })
    }

    fun markReady(id: String, filePath: String, fileSize: Long, contentHash: String): SessionGeneratedAudio? = update(id) {
        it.copy(
            status = GeneratedAudioStatus.READY,
            localFilePath = filePath,
            fileSizeBytes = fileSize,
            contentHash = contentHash,
        )
    }

    fun markFailed(id: String, reason: String): SessionGeneratedAudio? = update(id) {
        it.copy(status = GeneratedAudioStatus.FAILED, failedReason = reason)
    }

    fun markExpired(id: String): SessionGeneratedAudio? = update(id) {
        it.copy(status = GeneratedAudioStatus.EXPIRED)
    }

    fun markDeleted(id: String): SessionGeneratedAudio? = update(id) {
        it.copy(status = GeneratedAudioStatus.DELETED)
    }

    fun listBySession(sessionId: String): List<SessionGeneratedAudio> = synchronized(lock) {
        store.filter { it.liveSessionId == sessionId }
    }

    /**
     * Every record of the session that is not DELETED becomes EXPIRED, including READY and FAILED
     * ones; each record gets its own timestamp.
     */
    fun invalidateSession(sessionId: String) = synchronized(lock) {
        var changed = false
        for (index in store.indices) {
            val item = store[index]
            if (item.liveSessionId == sessionId && item.status != GeneratedAudioStatus.DELETED) {
                store[index] = item.copy(
                    status = GeneratedAudioStatus.EXPIRED,
                    updatedAt = System.currentTimeMillis(),
                )
                changed = true
            }
        }
        // Nothing is written when no record matched or all matches were already DELETED.
        if (changed) persistUnsafe()
    }

    fun snapshot(): List<SessionGeneratedAudio> = synchronized(lock) {
        // Returns a copy of the list so callers can iterate it while other threads change the
        // store.
        store.toList()
    }

    fun clearForTest(): Boolean? = synchronized(lock) {
        store.clear()
        // Returns the commit result, or null when there are no preferences.
        preferences?.edit()?.remove(JSON_KEY)?.commit()
    }

    // Caller must hold lock.
    private fun findByKeyUnsafe(key: String): SessionGeneratedAudio? {
        return store.firstOrNull { it.ttsIdempotencyKey == key }
    }

    // Caller must hold lock.
    private fun persistUnsafe() {
        // With no preferences there is nothing to write and the data stays in memory only. The
        // synchronous commit happens while the lock is held, so other callers wait for the disk
        // write, and its boolean result is ignored.
        val editor = preferences?.edit() ?: return
        val array = JSONArray()
        store.forEach { array.put(it.toJson()) }
        editor.putString(JSON_KEY, array.toString()).commit()
    }

    private fun SessionGeneratedAudio.toJson(): JSONObject {
        return JSONObject().apply {
            put("generatedAudioId", generatedAudioId)
            put("replyRequestId", replyRequestId)
            put("instructionId", instructionId)
            put("instructionVersion", instructionVersion)
            put("requestToken", requestToken)
            put("configId", configId)
            put("deviceId", deviceId)
            put("liveSessionId", liveSessionId)
            put("replyText", replyText)
            put("replyTextHash", replyTextHash)
            put("voiceConfigHash", voiceConfigHash)
            put("ttsIdempotencyKey", ttsIdempotencyKey)
            put("ttsTaskId", ttsTaskId)
            put("remoteAudioUrl", remoteAudioUrl)
            put("localPartPath", localPartPath)
            put("localFilePath", localFilePath)
            // The status is stored by enum name; parse maps it back through enumValue.
            put("status", status.name)
            put("createdAt", createdAt)
            put("updatedAt", updatedAt)
            put("expiresAt", expiresAt)
            put("retryCount", retryCount)
            put("fileSizeBytes", fileSizeBytes)
            put("contentHash", contentHash)
            put("failedReason", failedReason)
        }
    }

    private fun parse(raw: String): List<SessionGeneratedAudio> {
        return try {
            // An empty or blank string gives an empty list without trying to parse JSON.
            if (raw.isBlank()) return emptyList()
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    // Array slots that are not objects are skipped rather than failing the whole
                    // load.
                    val item = array.optJSONObject(index) ?: continue
                    val id = item.optString("generatedAudioId")
                    val key = item.optString("ttsIdempotencyKey")
                    // An entry without a generatedAudioId or ttsIdempotencyKey is dropped, because
                    // records are looked up by those two fields.
                    if (id.isBlank() || key.isBlank()) continue
                    add(
                        SessionGeneratedAudio(
                            generatedAudioId = id,
                            replyRequestId = item.optString("replyRequestId"),
                            instructionId = item.optString("instructionId"),
                            instructionVersion = item.optLong("instructionVersion"),
                            requestToken = item.optString("requestToken"),
                            configId = item.optString("configId"),
                            deviceId = item.optString("deviceId"),
                            liveSessionId = item.optString("liveSessionId"),
                            replyText = item.optString("replyText"),
                            replyTextHash = item.optString("replyTextHash"),
                            voiceConfigHash = item.optString("voiceConfigHash"),
                            ttsIdempotencyKey = key,
                            ttsTaskId = item.optLong("ttsTaskId"),
                            remoteAudioUrl = item.optString("remoteAudioUrl"),
                            localPartPath = item.optString("localPartPath"),
                            localFilePath = item.optString("localFilePath"),
                            status = item.enumValue("status", GeneratedAudioStatus.CREATED),
                            createdAt = item.optLong("createdAt"),
                            updatedAt = item.optLong("updatedAt"),
                            expiresAt = item.optLong("expiresAt", Long.MAX_VALUE),
                            retryCount = item.optInt("retryCount"),
                            fileSizeBytes = item.optLong("fileSizeBytes"),
                            contentHash = item.optString("contentHash"),
                            failedReason = item.optString("failedReason"),
                        )
                    )
                }
            }
        } catch (_: Exception) {
            // Any exception discards the whole stored list rather than only the bad entry; the
            // next persist then replaces the stored string.
            emptyList()
        }
    }

    /**
     * A missing or unrecognized name returns the fallback; for example, a status of "FOO" loads as
     * CREATED.
     */
    private inline fun <reified T : Enum<T>> JSONObject.enumValue(key: String, fallback: T): T {
        val value = optString(key)
        return enumValues<T>().firstOrNull { it.name == value } ?: fallback
    }

    private companion object {
        /**
         * One preferences key holds the entire array, so every change rewrites all records.
         */
        const val JSON_KEY = "session_generated_audio_json"
    }
}
