/*
 * Keeps generated-audio playback records in an in-memory list, newest first, and mirrors the whole
 * list as one JSON array under a single SharedPreferences key. The list is loaded once at
 * construction and rewritten in full after each change. Every public read and write runs under one
 * lock, so lookups, status changes and persistence never interleave. Status changes go through
 * update; the transitionIfActive wrapper additionally leaves terminal records untouched. Without a
 * Context the store still works, but only in memory.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import android.content.SharedPreferences
import com.belnerel.liveassistant.domain.model.GeneratedAudioPlaybackRecord
import com.belnerel.liveassistant.domain.model.GeneratedAudioPlaybackSourceType
import com.belnerel.liveassistant.domain.model.GeneratedAudioPlaybackStatus
import org.json.JSONArray
import org.json.JSONObject

/**
 * 基于 SharedPreferences（JSON）持久化的 generated audio playback record 存储。
 *
 * Invariants：
 * - 1 个 generatedAudioId 只能对应 1 条 generated audio playback record。
 * - 1 个 playbackIdempotencyKey 只能对应 1 条 record。
 */
class GeneratedAudioPlaybackStore(
    context: Context? = null,
    storageName: String = "generated_audio_playback_store",
) {
    /**
     * When created is false, record is the already stored entry rather than the argument, so
     * callers should read result.record instead of reusing what they passed in.
     */
    data class CreateOrGetResult(
        val record: GeneratedAudioPlaybackRecord,
        val created: Boolean,
    )

    /**
     * Guards records and every persistUnsafe call; all public methods synchronize on it.
     */
    private val lock = Any()
    /**
     * Null when no Context is given; then every persist and clear call is skipped through the safe
     * calls and data lives only in memory.
     */
    private val preferences: SharedPreferences? =
        context?.applicationContext?.getSharedPreferences(storageName, Context.MODE_PRIVATE)
    /**
     * Read exactly once here; a missing, blank or malformed stored value yields an empty list.
     */
    private val records: MutableList<GeneratedAudioPlaybackRecord> =
        parse(preferences?.getString(JSON_KEY, "").orEmpty()).toMutableList()

    /**
     * 创建或返回 existing record：
     * - 同 generatedAudioId 已有 record → 返回 existing，created=false。
     * - 同 playbackIdempotencyKey 已有 record → 返回 existing，created=false。
     * - 否则新建 + 持久化 → 返回 created=true。
     */
    fun createOrGet(record: GeneratedAudioPlaybackRecord): CreateOrGetResult = synchronized(lock) {
        /**
         * Blank identifiers fail with IllegalArgumentException before anything is searched or
         * stored.
         */
        require(record.generatedAudioId.isNotBlank()) { "generatedAudioId is required" }
        require(record.playbackIdempotencyKey.isNotBlank()) { "playbackIdempotencyKey is required" }
        /**
         * The generatedAudioId match wins and the key lookup runs only when it misses. Example:
         * with stored A(audio a1, key k1), input (a1, k2) returns A, input (a2, k1) returns A, and
         * only (a2, k2) is added.
         */
        val sameAudio = records.firstOrNull { it.generatedAudioId == record.generatedAudioId }
        val sameKey = if (sameAudio == null) {
            records.firstOrNull { it.playbackIdempotencyKey == record.playbackIdempotencyKey }
        } else {
            null
        }
        when {
            sameAudio != null -> CreateOrGetResult(sameAudio, created = false)
            sameKey != null -> CreateOrGetResult(sameKey, created = false)
            else -> {
                // Inserting at index 0 keeps the list newest first, so every firstOrNull lookup
                // sees the most recent matching record first.
                records.add(0, record)
                // Written before returning, and commit is synchronous, so a created=true result is
                // already stored.
                persistUnsafe()
                CreateOrGetResult(record, created = true)
            }
        }
    }

    /**
     * Linear scan; returns null when no record has this id.
     */
    fun getByPlaybackRecordId(id: String): GeneratedAudioPlaybackRecord? =
        synchronized(lock) { records.firstOrNull { it.playbackRecordId == id } }

    fun findByGeneratedAudioId(id: String): GeneratedAudioPlaybackRecord? =
        synchronized(lock) { records.firstOrNull { it.generatedAudioId == id } }

    fun findByPlaybackIdempotencyKey(key: String): GeneratedAudioPlaybackRecord? =
        synchronized(lock) { records.firstOrNull { it.playbackIdempotencyKey == key } }

    /**
     * Goes through update rather than transitionIfActive, so whatever the current status, terminal
     * included, it becomes VALIDATED and failedReason is cleared.
     */
    fun markValidated(
        id: String,
        at: Long = System.currentTimeMillis(),
    ): GeneratedAudioPlaybackRecord? = update(id) { current ->
        current.copy(
            status = GeneratedAudioPlaybackStatus.VALIDATED,
            validatedAt = at,
            failedReason = "",
        )
    }

    /**
     * Also applies to any current status; this is where playbackTaskId is set, which
     * findByPlaybackTaskId relies on.
     */
    fun markTaskCreated(
        id: String,
        taskId: String,
        at: Long = System.currentTimeMillis(),
    ): GeneratedAudioPlaybackRecord? = update(id) { current ->
        current.copy(
            playbackTaskId = taskId,
            status = GeneratedAudioPlaybackStatus.TASK_CREATED,
            taskCreatedAt = at,
            failedReason = "",
        )
    }

    fun markStaged(
        id: String,
        at: Long = System.currentTimeMillis(),
    ): GeneratedAudioPlaybackRecord? = update(id) { current ->
        // 已进入 QUEUED / DISPATCHED 或结束状态（REJECTED 除外）时不覆盖。
        if (current.status in setOf(
                GeneratedAudioPlaybackStatus.COMPLETED,
                GeneratedAudioPlaybackStatus.FAILED,
                GeneratedAudioPlaybackStatus.CANCELLED,
                GeneratedAudioPlaybackStatus.EXPIRED,
                GeneratedAudioPlaybackStatus.QUEUED,
                GeneratedAudioPlaybackStatus.DISPATCHED,
            )) {
            // The unchanged record is still returned and still persisted, because update writes
            // whatever the transform returns.
            current
        } else {
            current.copy(
                status = GeneratedAudioPlaybackStatus.STAGED,
                stagedAt = at,
                failedReason = "",
            )
        }
    }

    /**
     * playbackTaskId is empty until markTaskCreated runs, so searching with an empty string
     * returns the newest record that has no task yet.
     */
    fun findByPlaybackTaskId(taskId: String): GeneratedAudioPlaybackRecord? =
        synchronized(lock) { records.firstOrNull { it.playbackTaskId == taskId } }

    /**
     * From any non-terminal status, including CREATED, the record moves to QUEUED; a terminal
     * record is returned unchanged.
     */
    fun markQueued(
        id: String,
        at: Long = System.currentTimeMillis(),
    ): GeneratedAudioPlaybackRecord? = transitionIfActive(id) { current ->
        current.copy(
            status = GeneratedAudioPlaybackStatus.QUEUED,
            queuedAt = at,
            failedReason = "",
        )
    }

    fun markDispatched(
        id: String,
        at: Long = System.currentTimeMillis(),
    ): GeneratedAudioPlaybackRecord? = transitionIfActive(id) { current ->
        current.copy(
            status = GeneratedAudioPlaybackStatus.DISPATCHED,
            dispatchedAt = at,
            failedReason = "",
        )
    }

    /**
     * Stays in QUEUED while counting the retry: a record with retryCount 2 becomes 3, and reason
     * is kept in failedReason.
     */
    fun markRetryQueued(
        id: String,
        reason: String,
        at: Long = System.currentTimeMillis(),
    ): GeneratedAudioPlaybackRecord? = transitionIfActive(id) { current ->
        current.copy(
            status = GeneratedAudioPlaybackStatus.QUEUED,
            queuedAt = at,
            retryCount = current.retryCount + 1,
            failedReason = reason,
        )
    }

    /**
     * failedReason is not cleared here, so a reason left by an earlier retry survives completion.
     */
    fun markCompleted(
        id: String,
        at: Long = System.currentTimeMillis(),
    ): GeneratedAudioPlaybackRecord? = transitionIfActive(id) { current ->
        current.copy(
            status = GeneratedAudioPlaybackStatus.COMPLETED,
            completedAt = at,
            playbackResult = "FAKE_COMPLETED",
        )
    }

    /**
     * Sets failedAt and failedReason together; a record already in a terminal status keeps its
     * earlier values.
     */
    fun markFailed(
        id: String,
        reason: String,
        at: Long = System.currentTimeMillis(),
    ): GeneratedAudioPlaybackRecord? = transitionIfActive(id) { current ->
        current.copy(
            status = GeneratedAudioPlaybackStatus.FAILED,
            failedAt = at,
            playbackResult = "FAKE_FAILED",
            failedReason = reason,
        )
    }

    /**
     * Uses update without a terminal check, so a record in any status, completed ones included,
     * becomes REJECTED.
     */
    fun markRejected(
        id: String,
        reason: String,
        at: Long = System.currentTimeMillis(),
    ): GeneratedAudioPlaybackRecord? = update(id) { current ->
        current.copy(
            status = GeneratedAudioPlaybackStatus.REJECTED,
            failedAt = at,
            failedReason = reason,
        )
    }

    /**
     * Terminal records come back unchanged; otherwise the given reason and interrupting task id
     * are stored alongside CANCELLED.
     */
    fun markCancelled(
        id: String,
        reason: String = "CANCELLED",
        interruptedByTaskId: String = "",
        at: Long = System.currentTimeMillis(),
    ): GeneratedAudioPlaybackRecord? = update(id) { current ->
        if (current.status in TERMINAL_STATUSES) {
            current
        } else {
            current.copy(
                status = GeneratedAudioPlaybackStatus.CANCELLED,
                cancelledAt = at,
                interruptReason = reason,
                interruptedByTaskId = interruptedByTaskId,
            )
        }
    }

    /**
     * EXPIRED reuses failedAt and failedReason rather than a dedicated timestamp, and terminal
     * records are left as they are.
     */
    fun markExpired(
        id: String,
        at: Long = System.currentTimeMillis(),
    ): GeneratedAudioPlaybackRecord? = update(id) { current ->
        if (current.status in TERMINAL_STATUSES) {
            current
        } else {
            current.copy(
                status = GeneratedAudioPlaybackStatus.EXPIRED,
                failedAt = at,
                failedReason = "AUDIO_EXPIRED",
            )
        }
    }

    /**
     * Returns a new filtered list, newest first; empty when the session has no records.
     */
    fun listByLiveSessionId(liveSessionId: String): List<GeneratedAudioPlaybackRecord> =
        synchronized(lock) { records.filter { it.liveSessionId == liveSessionId } }

    /**
     * 会话结束后将该会话下所有非终态的 record 置为 CANCELLED。
     */
    fun invalidateSession(
        liveSessionId: String,
        at: Long = System.currentTimeMillis(),
    ) {
        synchronized(lock) {
            // The flag makes the whole session sweep cost one write, and none when nothing
            // matched.
            var dirty = false
            for (idx in records.indices) {
                val current = records[idx]
                // Terminal records are skipped. Other records in the session are rewritten to
                // CANCELLED, and interruptReason is left as it was.
                if (current.liveSessionId == liveSessionId &&
                    current.status !in TERMINAL_STATUSES
                ) {
                    records[idx] = current.copy(
                        status = GeneratedAudioPlaybackStatus.CANCELLED,
                        cancelledAt = at,
                    )
                    dirty = true
                }
            }
            if (dirty) {
                persistUnsafe()
            }
        }
    }

    /**
     * A copy, so callers can iterate without holding the lock while other threads keep changing
     * the store.
     */
    fun snapshot(): List<GeneratedAudioPlaybackRecord> = synchronized(lock) { records.toList() }

    /**
     * Empties memory and removes the stored key synchronously, so a new instance on the same
     * storage name also starts empty.
     */
    fun clearForTest() = synchronized(lock) {
        records.clear()
        preferences?.edit()?.remove(JSON_KEY)?.commit()
    }

    private fun update(
        playbackRecordId: String,
        transform: (GeneratedAudioPlaybackRecord) -> GeneratedAudioPlaybackRecord,
    ): GeneratedAudioPlaybackRecord? = synchronized(lock) {
        // Returns null and writes nothing when no record has this playbackRecordId.
        val index = records.indexOfFirst { it.playbackRecordId == playbackRecordId }
        if (index < 0) {
            null
        } else {
            // The transform runs while the lock is held, so it must not call back into this store.
            val updated = transform(records[index])
            records[index] = updated
            // Persists even when the transform returned the record unchanged.
            persistUnsafe()
            updated
        }
    }

    /**
     * Wraps update: terminal records are passed through untouched, and only active ones reach the
     * given transform.
     */
    private fun transitionIfActive(
        playbackRecordId: String,
        transform: (GeneratedAudioPlaybackRecord) -> GeneratedAudioPlaybackRecord,
    ): GeneratedAudioPlaybackRecord? = update(playbackRecordId) { current ->
        if (current.status in TERMINAL_STATUSES) {
            // 终态不可被覆盖到任何其它状态。
            current
        } else {
            transform(current)
        }
    }

    // 调用方须持有 lock。
    private fun persistUnsafe() {
        // Serializes the complete list on each call, so write cost grows with the number of stored
        // records; commit blocks until the write finishes.
        preferences?.edit()?.putString(JSON_KEY, JSONArray().apply {
            records.forEach { put(it.toJson()) }
        }.toString())?.commit()
    }

    /**
     * Key names here must match the ones read in parse; enums are written by name so enumValue can
     * map them back.
     */
    private fun GeneratedAudioPlaybackRecord.toJson(): JSONObject = JSONObject().apply {
        put("playbackRecordId", playbackRecordId)
        put("playbackTaskId", playbackTaskId)
        put("playbackIdempotencyKey", playbackIdempotencyKey)
        put("generatedAudioId", generatedAudioId)
        put("replyRequestId", replyRequestId)
        put("instructionId", instructionId)
        put("instructionVersion", instructionVersion)
        put("claimToken", claimToken)
        put("requestToken", requestToken)
        put("configId", configId)
        put("deviceId", deviceId)
        put("liveSessionId", liveSessionId)
        put("sourceType", sourceType.name)
        put("localFilePath", localFilePath)
        put("contentHash", contentHash)
        put("fileSizeBytes", fileSizeBytes)
        put("priority", priority)
        put("status", status.name)
        put("createdAt", createdAt)
        put("validatedAt", validatedAt)
        put("taskCreatedAt", taskCreatedAt)
        put("stagedAt", stagedAt)
        put("queuedAt", queuedAt)
        put("dispatchedAt", dispatchedAt)
        put("completedAt", completedAt)
        put("failedAt", failedAt)
        put("cancelledAt", cancelledAt)
        put("expiresAt", expiresAt)
        put("retryCount", retryCount)
        put("playbackResult", playbackResult)
        put("failedReason", failedReason)
        put("interruptReason", interruptReason)
        put("interruptedByTaskId", interruptedByTaskId)
    }

    /**
     * Any exception while reading drops the whole stored list, and the next persist then
     * overwrites the key with only the new in-memory records.
     */
    private fun parse(raw: String): List<GeneratedAudioPlaybackRecord> = try {
        if (raw.isBlank()) {
            emptyList()
        } else {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { index ->
                val json = array.optJSONObject(index) ?: return@mapNotNull null
                val playbackRecordId = json.optString("playbackRecordId")
                val playbackIdempotencyKey = json.optString("playbackIdempotencyKey")
                val generatedAudioId = json.optString("generatedAudioId")
                // An entry missing any of the three identifiers is discarded, since lookups and
                // the uniqueness checks depend on them.
                if (playbackRecordId.isBlank() ||
                    playbackIdempotencyKey.isBlank() ||
                    generatedAudioId.isBlank()
                ) {
                    return@mapNotNull null
                }
                // Missing fields fall back to empty strings or zero, except priority, which
                // defaults to 75, expiresAt, which defaults to Long.MAX_VALUE, status, which
                // defaults to CREATED, and sourceType, which defaults to OTHER.
                GeneratedAudioPlaybackRecord(
                    playbackRecordId = playbackRecordId,
                    playbackTaskId = json.optString("playbackTaskId"),
                    playbackIdempotencyKey = playbackIdempotencyKey,
                    generatedAudioId = generatedAudioId,
                    replyRequestId = json.optString("replyRequestId"),
                    instructionId = json.optString("instructionId"),
                    instructionVersion = json.optLong("instructionVersion"),
                    claimToken = json.optString("claimToken"),
                    requestToken = json.optString("requestToken"),
                    configId = json.optString("configId"),
                    deviceId = json.optString("deviceId"),
                    liveSessionId = json.optString("liveSessionId"),
                    sourceType = enumValue(
                        json.optString("sourceType"),
                        GeneratedAudioPlaybackSourceType.OTHER,
                    ),
                    localFilePath = json.optString("localFilePath"),
                    contentHash = json.optString("contentHash"),
                    fileSizeBytes = json.optLong("fileSizeBytes"),
                    priority = json.optInt("priority", 75),
                    status = enumValue(json.optString("status"), GeneratedAudioPlaybackStatus.CREATED),
                    createdAt = json.optLong("createdAt"),
                    validatedAt = json.optLong("validatedAt"),
                    taskCreatedAt = json.optLong("taskCreatedAt"),
                    stagedAt = json.optLong("stagedAt"),
                    queuedAt = json.optLong("queuedAt"),
                    dispatchedAt = json.optLong("dispatchedAt"),
                    completedAt = json.optLong("completedAt"),
                    failedAt = json.optLong("failedAt"),
                    cancelledAt = json.optLong("cancelledAt"),
                    expiresAt = json.optLong("expiresAt", Long.MAX_VALUE),
                    retryCount = json.optInt("retryCount"),
                    playbackResult = json.optString("playbackResult"),
                    failedReason = json.optString("failedReason"),
                    interruptReason = json.optString("interruptReason"),
                    interruptedByTaskId = json.optString("interruptedByTaskId"),
                )
            }
        }
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * Matches the constant name exactly and case-sensitively; an empty or unknown name, such as
     * "queued", returns the fallback.
     */
    private fun <T : Enum<T>> enumValue(value: String, fallback: T): T =
        fallback.declaringJavaClass.enumConstants?.firstOrNull { it.name == value } ?: fallback

    private companion object {
        /**
         * Single preferences key holding the whole array; renaming it makes existing stored
         * records unreachable.
         */
        const val JSON_KEY = "generated_audio_playback_records_json"

        /**
         * 终态：COMPLETED / FAILED / REJECTED / CANCELLED / EXPIRED。
         * 不在此集合里：CREATED / VALIDATED / TASK_CREATED / STAGED / QUEUED / DISPATCHED。
         */
        val TERMINAL_STATUSES = setOf(
            GeneratedAudioPlaybackStatus.COMPLETED,
            GeneratedAudioPlaybackStatus.FAILED,
            GeneratedAudioPlaybackStatus.REJECTED,
            GeneratedAudioPlaybackStatus.CANCELLED,
            GeneratedAudioPlaybackStatus.EXPIRED,
        )
    }
}
