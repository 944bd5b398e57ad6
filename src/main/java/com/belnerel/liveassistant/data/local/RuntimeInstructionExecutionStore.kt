/*
 * Keeps execution records in an in-memory list that is loaded once from a JSON array in
 * SharedPreferences when the store is built. Every mutation rewrites the whole array with a
 * blocking commit. Each public method runs under one lock, and lookups are first-match scans over
 * a list kept newest-first. createOrGet deduplicates records by idempotency key, and update
 * replaces a record in place by executionId. With a null context there are no preferences, so the
 * store works only in memory and every persistence call does nothing.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context

import com.belnerel.liveassistant.domain.model.RuntimeInstructionExecutionRecord
import com.belnerel.liveassistant.domain.model.RuntimeInstructionExecutionStatus
import com.belnerel.liveassistant.domain.model.RuntimeInstructionMode

import org.json.JSONArray
import org.json.JSONObject

class RuntimeInstructionExecutionStore(
    context: Context? = null,
    storageName: String = "runtime_instruction_execution_store",
) {
    /**
     * Guards `records` and the persistence calls, so that a read-modify-persist sequence never
     * interleaves with another.
     */
    private val lock = Any()
    /**
     * A null context gives null prefs, and every later `prefs?.` call then becomes a no-op.
     */
    private val prefs = context?.applicationContext?.getSharedPreferences(storageName, Context.MODE_PRIVATE)
    /**
     * Loaded once per instance, so two instances over the same storage name do not see each
     * other's later writes. Index 0 holds the newest record.
     */
    private val records = parse(prefs?.getString(JSON_KEY, "").orEmpty()).toMutableList()

    /**
     * When the idempotency key is already stored, the stored record is returned and the argument's
     * other fields are ignored. Otherwise the new record goes to the front, so first-match lookups
     * find the newest one.
     */
    fun createOrGet(record: RuntimeInstructionExecutionRecord): RuntimeInstructionExecutionRecord = synchronized(lock) {
        records.firstOrNull { it.executionIdempotencyKey == record.executionIdempotencyKey }?.let { return@synchronized it }
        records.add(0, record)
        persistUnsafe()
        record
    }

    /**
     * Deduplication is by idempotency key only, so two records can share an executionId; in that
     * case the newest one is returned.
     */
    fun get(id: String): RuntimeInstructionExecutionRecord? = synchronized(lock) { records.firstOrNull { it.executionId == id } }

    /**
     * Parsed records lacking playbackTaskId hold "", so a call with a blank taskId can match them.
     */
    fun byTask(taskId: String): RuntimeInstructionExecutionRecord? = synchronized(lock) {
        records.firstOrNull { it.playbackTaskId == taskId }
    }

    /**
     * Returns a copy, so callers can iterate it without holding the lock.
     */
    fun snapshot(): List<RuntimeInstructionExecutionRecord> = synchronized(lock) { records.toList() }

    /**
     * Any status outside `terminalStatuses`, for example CREATED, counts as still in progress.
     */
    fun nonTerminalForSession(sessionId: String): List<RuntimeInstructionExecutionRecord> = synchronized(lock) {
        records.filter { it.liveSessionId == sessionId && it.status !in terminalStatuses }
    }

    /**
     * The transform runs while the lock is held, which blocks other callers until it returns. If
     * the id is missing, the transform is never called and null is returned. If the transform
     * throws, the list and the stored data stay unchanged.
     */
    fun update(id: String, transform: (RuntimeInstructionExecutionRecord) -> RuntimeInstructionExecutionRecord): RuntimeInstructionExecutionRecord? = synchronized(lock) {
        val index = records.indexOfFirst { it.executionId == id }
        if (index < 0) return@synchronized null
        records[index] = transform(records[index])
        persistUnsafe()
        records[index]
    }

    /**
     * Uses a synchronous commit, so the stored key is gone before this returns.
     */
    fun clearForTest() = synchronized(lock) {
        records.clear()
        prefs?.edit()?.remove(JSON_KEY)?.commit()
    }

    /**
     * Must only be called with `lock` held. It serialises every record on each call, so the cost
     * grows with the list, and `commit` blocks the calling thread until the disk write finishes.
     */
    private fun persistUnsafe() {
        val array = JSONArray()
        records.forEach { array.put(it.toJson()) }
        prefs?.edit()?.putString(JSON_KEY, array.toString())?.commit()
    }

    /**
     * Enums are stored by `name`, and every key here must match the key that `parse` reads back.
     */
    private fun RuntimeInstructionExecutionRecord.toJson() = JSONObject().apply {
        put("executionId", executionId)
        put("executionIdempotencyKey", executionIdempotencyKey)
        put("instructionId", instructionId)
        put("instructionVersion", instructionVersion)
        put("executionMode", executionMode.name)
        put("claimToken", claimToken)
        put("requestToken", requestToken)
        put("replyRequestId", replyRequestId)
        put("generatedAudioId", generatedAudioId)
        put("playbackRecordId", playbackRecordId)
        put("playbackTaskId", playbackTaskId)
        put("configId", configId)
        put("deviceId", deviceId)
        put("liveSessionId", liveSessionId)
        put("status", status.name)
        put("createdAt", createdAt)
        put("claimedAt", claimedAt)
        put("textReadyAt", textReadyAt)
        put("audioReadyAt", audioReadyAt)
        put("queuedAt", queuedAt)
        put("playStartedAt", playStartedAt)
        put("playCompletedAt", playCompletedAt)
        put("appliedAt", appliedAt)
        put("releasedAt", releasedAt)
        put("cancelledAt", cancelledAt)
        put("failedAt", failedAt)
        put("retryCount", retryCount)
        put("failureStage", failureStage)
        put("failureReason", failureReason)
        put("terminalResult", terminalResult)
    }

    /**
     * Skips entries that are not objects or that lack executionId or idempotency key. Missing
     * numbers become 0, missing strings become "", and unknown enum names fall back to NEXT_REPLY
     * or CREATED. For example,
     * {"executionId":"e1","executionIdempotencyKey":"k1","status":"BOGUS"} parses to status
     * CREATED with retryCount 0.
     */
    private fun parse(raw: String): List<RuntimeInstructionExecutionRecord> = if (raw.isBlank()) emptyList() else try {
        val array = JSONArray(raw)
        (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val id = item.optString("executionId")
            val idem = item.optString("executionIdempotencyKey")
            if (id.isBlank() || idem.isBlank()) return@mapNotNull null
            RuntimeInstructionExecutionRecord(
                executionId = id,
                executionIdempotencyKey = idem,
                instructionId = item.optString("instructionId"),
                instructionVersion = item.optLong("instructionVersion"),
                executionMode = runCatching { RuntimeInstructionMode.valueOf(item.optString("executionMode")) }.getOrDefault(RuntimeInstructionMode.NEXT_REPLY),
                claimToken = item.optString("claimToken"),
                requestToken = item.optString("requestToken"),
                replyRequestId = item.optString("replyRequestId"),
                generatedAudioId = item.optString("generatedAudioId"),
                playbackRecordId = item.optString("playbackRecordId"),
                playbackTaskId = item.optString("playbackTaskId"),
                configId = item.optString("configId"),
                deviceId = item.optString("deviceId"),
                liveSessionId = item.optString("liveSessionId"),
                status = runCatching { RuntimeInstructionExecutionStatus.valueOf(item.optString("status")) }.getOrDefault(RuntimeInstructionExecutionStatus.CREATED),
                createdAt = item.optLong("createdAt"),
                claimedAt = item.optLong("claimedAt"),
                textReadyAt = item.optLong("textReadyAt"),
                audioReadyAt = item.optLong("audioReadyAt"),
                queuedAt = item.optLong("queuedAt"),
                playStartedAt = item.optLong("playStartedAt"),
                playCompletedAt = item.optLong("playCompletedAt"),
                appliedAt = item.optLong("appliedAt"),
                releasedAt = item.optLong("releasedAt"),
                cancelledAt = item.optLong("cancelledAt"),
                failedAt = item.optLong("failedAt"),
                retryCount = item.optInt("retryCount"),
                failureStage = item.optString("failureStage"),
                failureReason = item.optString("failureReason"),
                terminalResult = item.optString("terminalResult"),
            )
        }
    } catch (e: Exception) {
        // Any parse error empties the whole list, and the next persistUnsafe then replaces the
        // stored array with only the records added afterwards.
        emptyList()
    }

    private companion object {
        const val JSON_KEY = "runtime_instruction_execution_records"
        /**
         * A record in one of these statuses is excluded from nonTerminalForSession; update does
         * not stop records from leaving them.
         */
        val terminalStatuses = setOf(
            RuntimeInstructionExecutionStatus.APPLIED,
            RuntimeInstructionExecutionStatus.RELEASED,
            RuntimeInstructionExecutionStatus.FAILED,
            RuntimeInstructionExecutionStatus.CANCELLED,
            RuntimeInstructionExecutionStatus.EXPIRED,
        )
    }
}
