/*
 * Stores runtime instructions as one JSON array string under a single Preferences DataStore key. A
 * process-wide string cache is shared by every instance. Reads go through readRaw, which serves
 * the cache or blocks once while warmUp loads the stored string. Each mutation takes
 * globalClaimLock, parses a snapshot, edits copies, then calls writeAll. writeAll updates the
 * cache at once and queues the disk write on a single-threaded scope, so writes reach disk in
 * order. Claiming follows a protocol: claimForReply records a token and bumps instructionVersion.
 * confirmApplied and releaseClaim need that token, and confirmPersistentApplied checks the version
 * instead.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.belnerel.liveassistant.domain.model.RuntimeInstruction
import com.belnerel.liveassistant.domain.model.RuntimeInstructionMode
import com.belnerel.liveassistant.domain.model.RuntimeInstructionStatus
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The delegate yields one DataStore per process for this file name, which every store instance
 * shares.
 */
internal val Context.runtimeInstructionDataStore: DataStore<Preferences> by preferencesDataStore(name = "runtime_instruction_store")

class RuntimeInstructionStore(private val context: Context) {

    private val app: Context = context.applicationContext

    // instructionId is read with getString, so an entry without it throws and the whole list
    // parses as empty. A missing createdAt takes the current time on each parse, and a missing
    // expiresAt of Long.MAX_VALUE means the instruction never expires.
    private fun parseInstructions(json: String): List<RuntimeInstruction> {
        if (json.isBlank()) return emptyList()
        return try {
            val array = JSONArray(json)
            (0 until array.length()).map { i ->
                val obj = array.getJSONObject(i)
                RuntimeInstruction(
                    instructionId = obj.getString("instructionId"),
                    configId = obj.optString("configId", ""),
                    deviceId = obj.optString("deviceId", ""),
                    liveSessionId = obj.optString("liveSessionId", ""),
                    instructionText = obj.optString("instructionText", ""),
                    executionMode = runtimeInstructionModeOf(obj.optString("executionMode", "NEXT_REPLY")),
                    status = runtimeInstructionStatusOf(obj.optString("status", "DRAFT")),
                    createdAt = obj.optLong("createdAt", System.currentTimeMillis()),
                    activatedAt = obj.optLong("activatedAt", 0L),
                    expiresAt = obj.optLong("expiresAt", Long.MAX_VALUE),
                    clearedAt = obj.optLong("clearedAt", 0L),
                    appliedCount = obj.optInt("appliedCount", 0),
                    lastAppliedAt = obj.optLong("lastAppliedAt", 0L),
                    failedReason = obj.optString("failedReason", ""),
                    source = obj.optString("source", "LOCAL_CUSTOMER_APP"),
                    claimToken = obj.optString("claimToken", ""),
                    claimedAt = obj.optLong("claimedAt", 0L),
                    instructionVersion = obj.optLong("instructionVersion", 0L)
                )
            }
        } catch (_: Exception) {
            // The next mutation would write this empty list back to the cache and to disk.
            emptyList()
        }
    }

    // Every key written here must match the key that parseInstructions reads.
    private fun buildInstructionsJson(list: List<RuntimeInstruction>): String {
        val array = JSONArray()
        list.forEach { instruction ->
            val obj = JSONObject().apply {
                put("instructionId", instruction.instructionId)
                put("configId", instruction.configId)
                put("deviceId", instruction.deviceId)
                put("liveSessionId", instruction.liveSessionId)
                put("instructionText", instruction.instructionText)
                put("executionMode", instruction.executionMode.name)
                put("status", instruction.status.name)
                put("createdAt", instruction.createdAt)
                put("activatedAt", instruction.activatedAt)
                put("expiresAt", instruction.expiresAt)
                put("clearedAt", instruction.clearedAt)
                put("appliedCount", instruction.appliedCount)
                put("lastAppliedAt", instruction.lastAppliedAt)
                put("failedReason", instruction.failedReason)
                put("source", instruction.source)
                put("claimToken", instruction.claimToken)
                put("claimedAt", instruction.claimedAt)
                put("instructionVersion", instruction.instructionVersion)
            }
            array.put(obj)
        }
        return array.toString()
    }

    // Callers hold globalClaimLock. The cache is updated synchronously, so the next snapshot sees
    // the change before it reaches disk. Each queued write carries the full JSON and runs in
    // launch order, so the last write wins. Disk failures are swallowed, and the cache and disk
    // can then differ until the next successful write.
    private fun writeAll(list: List<RuntimeInstruction>) {
        val json = buildInstructionsJson(list)
        sharedJsonCache = json
        sharedPersistScope.launch {
            runCatching {
                app.runtimeInstructionDataStore.edit { preferences ->
                    preferences[Keys.INSTRUCTIONS_JSON] = json
                }
            }
        }
    }

    // Runs the read, add and write under the lock, so a concurrent mutation cannot drop the new
    // entry.
    private fun append(instruction: RuntimeInstruction) {
        synchronized(globalClaimLock) {
            val current = getInstructionsSnapshot().toMutableList()
            current.add(instruction)
            writeAll(current)
        }
    }

    // The draft is only appended; it becomes current only after activateInstruction.
    fun saveDraft(
        text: String,
        configId: String,
        deviceId: String,
        mode: RuntimeInstructionMode,
        sessionId: String = ""
    ): RuntimeInstruction {
        val instruction = RuntimeInstruction.createDraft(
            text = text,
            configId = configId,
            deviceId = deviceId,
            mode = mode,
            sessionId = sessionId
        )
        append(instruction)
        return instruction
    }

    // Every instruction for which isActive holds on the target's device is cleared first,
    // including the target itself. The target is then set to ACTIVE, with appliedCount reset to 0
    // and failedReason cleared, while claimToken and instructionVersion are kept. The `return
    // null` leaves the inline synchronized block and releases the lock.
    fun activateInstruction(instructionId: String): RuntimeInstruction? = synchronized(globalClaimLock) {
        val current = getInstructionsSnapshot().toMutableList()
        val target = current.find { it.instructionId == instructionId } ?: return null
        current.indices.forEach { idx ->
            val item = current[idx]
            if (item.isActive && item.deviceId == target.deviceId) {
                current[idx] = item.copy(status = RuntimeInstructionStatus.CLEARED, clearedAt = System.currentTimeMillis())
            }
        }
        current.indices.forEach { idx ->
            if (current[idx].instructionId == instructionId) {
                current[idx] = current[idx].copy(
                    status = RuntimeInstructionStatus.ACTIVE,
                    activatedAt = System.currentTimeMillis(),
                    appliedCount = 0,
                    failedReason = ""
                )
            }
        }
        writeAll(current)
        return current.find { it.instructionId == instructionId }
    }

    // Sets CLEARED whatever the current status is, so COMPLETED or FAILED instructions can also be
    // overwritten.
    fun clearInstruction(instructionId: String): RuntimeInstruction? = synchronized(globalClaimLock) {
        val current = getInstructionsSnapshot().toMutableList()
        current.find { it.instructionId == instructionId } ?: return null
        current.indices.forEach { idx ->
            if (current[idx].instructionId == instructionId) {
                current[idx] = current[idx].copy(status = RuntimeInstructionStatus.CLEARED, clearedAt = System.currentTimeMillis())
            }
        }
        writeAll(current)
        return current.find { it.instructionId == instructionId }
    }

    // Writes even when no instruction matched.
    fun clearCurrent(deviceId: String) = synchronized(globalClaimLock) {
        val current = getInstructionsSnapshot().toMutableList()
        current.indices.forEach { idx ->
            val item = current[idx]
            if (item.isActive && item.deviceId == deviceId) {
                current[idx] = item.copy(status = RuntimeInstructionStatus.CLEARED, clearedAt = System.currentTimeMillis())
            }
        }
        writeAll(current)
    }

    // Unlike confirmApplied, this checks no claim token and leaves claimToken set. When
    // isNextReply holds, the instruction also moves to COMPLETED.
    fun markApplied(instructionId: String): RuntimeInstruction? = synchronized(globalClaimLock) {
        val current = getInstructionsSnapshot().toMutableList()
        val index = current.indexOfFirst { it.instructionId == instructionId }
        if (index == -1) return null
        var updated = current[index].copy(
            appliedCount = current[index].appliedCount + 1,
            lastAppliedAt = System.currentTimeMillis()
        )
        if (updated.isNextReply) {
            updated = updated.copy(status = RuntimeInstructionStatus.COMPLETED)
        }
        current[index] = updated
        writeAll(current)
        return updated
    }

    // Only the status changes; no completion timestamp is recorded.
    fun markCompleted(instructionId: String): RuntimeInstruction? = updateStatus(instructionId, RuntimeInstructionStatus.COMPLETED)

    // The reason is stored at full length, whereas releaseClaim cuts its reason to 200 characters.
    fun markFailed(instructionId: String, reason: String): RuntimeInstruction? = synchronized(globalClaimLock) {
        val current = getInstructionsSnapshot().toMutableList()
        val index = current.indexOfFirst { it.instructionId == instructionId }
        if (index == -1) return null
        current[index] = current[index].copy(status = RuntimeInstructionStatus.FAILED, failedReason = reason)
        writeAll(current)
        return current[index]
    }

    fun expireInstruction(instructionId: String): RuntimeInstruction? = updateStatus(instructionId, RuntimeInstructionStatus.EXPIRED)

    // Changes only liveSessionId; the status is left untouched.
    fun bindLiveSession(instructionId: String, sessionId: String): RuntimeInstruction? = synchronized(globalClaimLock) {
        val current = getInstructionsSnapshot().toMutableList()
        val index = current.indexOfFirst { it.instructionId == instructionId }
        if (index == -1) return null
        current[index] = current[index].copy(liveSessionId = sessionId)
        writeAll(current)
        return current[index]
    }

    // Matching is on exact equality, so a blank sessionId clears active instructions saved with
    // the default "" session.
    fun clearAllForSession(sessionId: String) = synchronized(globalClaimLock) {
        val current = getInstructionsSnapshot().toMutableList()
        current.indices.forEach { idx ->
            val item = current[idx]
            if (item.liveSessionId == sessionId && item.isActive) {
                current[idx] = item.copy(status = RuntimeInstructionStatus.CLEARED, clearedAt = System.currentTimeMillis())
            }
        }
        writeAll(current)
    }

    // Changes the status field alone; timestamps, claim token and version keep their values.
    private fun updateStatus(id: String, status: RuntimeInstructionStatus): RuntimeInstruction? = synchronized(globalClaimLock) {
        val current = getInstructionsSnapshot().toMutableList()
        val index = current.indexOfFirst { it.instructionId == id }
        if (index == -1) return null
        current[index] = current[index].copy(status = status)
        writeAll(current)
        return current[index]
    }

    // Reads DataStore and not the cache, so an emission can lag behind getInstructionsSnapshot
    // until the queued write lands.
    val allInstructionsFlow: Flow<List<RuntimeInstruction>> = app.runtimeInstructionDataStore.data.map { preferences ->
        parseInstructions(preferences[Keys.INSTRUCTIONS_JSON].orEmpty())
    }

    // Takes the first ACTIVE entry in stored order, whatever its device.
    val currentInstructionFlow: Flow<RuntimeInstruction?> = allInstructionsFlow.map { list ->
        list.firstOrNull { it.status == RuntimeInstructionStatus.ACTIVE }
    }

    // Parses the cached JSON on every call and takes no lock; the volatile cache string is swapped
    // as a whole, so each read parses one consistent version.
    fun getInstructionsSnapshot(): List<RuntimeInstruction> = parseInstructions(readRaw())

    fun getCurrentInstruction(): RuntimeInstruction? =
        getInstructionsSnapshot().firstOrNull { it.status == RuntimeInstructionStatus.ACTIVE }

    // A blank configId matches any config on the device.
    fun getActiveForDevice(deviceId: String, configId: String = ""): RuntimeInstruction? {
        return getInstructionsSnapshot().firstOrNull {
            it.status == RuntimeInstructionStatus.ACTIVE && it.deviceId == deviceId &&
                (configId.isBlank() || it.configId == configId)
        }
    }

    /**
     * 在 claim 锁下为一次回复占用指令：
     * - 指令非激活或已过期时返回 null。
     * - NEXT_REPLY：已被占用且租约未过期时返回 null。
     * 占用成功后写入 token、占用时间并递增 version。
     */
    fun claimForReply(instructionId: String, requestToken: String): RuntimeInstruction? {
        // The lease check and the token write happen under one lock, so two concurrent callers
        // cannot both claim a NEXT_REPLY instruction.
        synchronized(globalClaimLock) {
            val current = getInstructionsSnapshot().toMutableList()
            val idx = current.indexOfFirst { it.instructionId == instructionId }
            if (idx == -1) return null
            val instruction = current[idx]
            if (!instruction.isActive) return null
            if (instruction.isNextReply) {
                // Any non-blank token blocks the claim, even the caller's own. For example, with
                // claimedAt 1000 a call at 50000 gives 49000 < 60000 and returns null, while a
                // call at 61000 gives 60000, which is not below the lease, so the claim is taken
                // over. Other modes skip this check, and each claim overwrites the token.
                if (instruction.claimToken.isNotBlank() &&
                    System.currentTimeMillis() - instruction.claimedAt < CLAIM_LEASE_MS
                ) return null
            }
            // expiresAt is compared inclusively, so an instruction whose expiresAt is 5000 is
            // rejected from time 5000 onward.
            if (System.currentTimeMillis() >= instruction.expiresAt) return null
            // Bumping the version, for example from 3 to 4, makes confirmPersistentApplied reject
            // callers that still hold version 3.
            val claimed = instruction.copy(
                claimToken = requestToken,
                claimedAt = System.currentTimeMillis(),
                instructionVersion = instruction.instructionVersion + 1
            )
            current[idx] = claimed
            writeAll(current)
            return claimed
        }
    }

    /**
     * 仅持有相同 token 时才允许确认；NEXT_REPLY 确认后置为 COMPLETED。
     */
    fun confirmApplied(instructionId: String, requestToken: String): RuntimeInstruction? {
        synchronized(globalClaimLock) {
            val current = getInstructionsSnapshot().toMutableList()
            val idx = current.indexOfFirst { it.instructionId == instructionId }
            if (idx == -1) return null
            val instruction = current[idx]
            // A caller whose claim was taken over after the lease ran out fails here, because the
            // token has changed.
            if (instruction.claimToken != requestToken) return null
            if (!instruction.isActive) return null
            val nextApplied = instruction.appliedCount + 1
            // NEXT_REPLY 确认后置 COMPLETED，其余保持原状态
            val updated = instruction.copy(
                status = if (instruction.isNextReply) RuntimeInstructionStatus.COMPLETED else instruction.status,
                appliedCount = nextApplied,
                lastAppliedAt = System.currentTimeMillis(),
                claimToken = ""
            )
            current[idx] = updated
            writeAll(current)
            return updated
        }
    }

    /**
     * 释放 claim（仅同 token 可释放）：清空 claimToken 并记录原因。
     */
    fun releaseClaim(instructionId: String, requestToken: String, reason: String = ""): RuntimeInstruction? {
        synchronized(globalClaimLock) {
            val current = getInstructionsSnapshot().toMutableList()
            val idx = current.indexOfFirst { it.instructionId == instructionId }
            if (idx == -1) return null
            val instruction = current[idx]
            // Only the current holder can release. There is no isActive check, so a claim can be
            // released after the instruction has left ACTIVE.
            if (instruction.claimToken != requestToken) return null
            // failedReason is always overwritten, so an empty reason erases any earlier reason.
            val updated = instruction.copy(
                claimToken = "",
                // 记录失败原因（最多 200 字符），状态不变
                failedReason = reason.take(200)
            )
            current[idx] = updated
            writeAll(current)
            return updated
        }
    }

    /**
     * PERSISTENT 单独确认路径：不修改 claim 状态，递增 appliedCount 并更新 lastAppliedAt。
     * 校验 expectedVersion。
     */
    fun confirmPersistentApplied(instructionId: String, expectedVersion: Long): RuntimeInstruction? {
        synchronized(globalClaimLock) {
            val current = getInstructionsSnapshot().toMutableList()
            val idx = current.indexOfFirst { it.instructionId == instructionId }
            if (idx < 0) return null
            val inst = current[idx]
            // Only the version guards this path, and neither token is read or changed. For
            // example, if a claim bumped the version to 5, a caller passing 4 gets null.
            if (!inst.isActive || !inst.isPersistent) return null
            // version 校验：仅当前 version 有效
            if (inst.instructionVersion != expectedVersion) return null
            val updated = inst.copy(
                appliedCount = inst.appliedCount + 1,
                lastAppliedAt = System.currentTimeMillis()
            )
            current[idx] = updated
            writeAll(current)
            return updated
        }
    }

    /** 通过 ID 获取最新状态的 instruction */
    fun findById(instructionId: String): RuntimeInstruction? {
        // Reads without the lock, so the result can be outdated as soon as a concurrent mutation
        // finishes.
        return getInstructionsSnapshot().find { it.instructionId == instructionId }
    }

    // Unknown or empty names fall back to NEXT_REPLY, and runtimeInstructionStatusOf falls back to
    // DRAFT in the same way.
    private fun runtimeInstructionModeOf(name: String): RuntimeInstructionMode {
        return try { RuntimeInstructionMode.valueOf(name) } catch (_: Exception) { RuntimeInstructionMode.NEXT_REPLY }
    }
    private fun runtimeInstructionStatusOf(name: String): RuntimeInstructionStatus {
        return try { RuntimeInstructionStatus.valueOf(name) } catch (_: Exception) { RuntimeInstructionStatus.DRAFT }
    }

    // The fast path returns the volatile cache without locking. On a miss, the class monitor makes
    // sure only the first caller starts warmUp, and every caller then waits on the same latch.
    private fun readRaw(): String {
        sharedJsonCache?.let { return it }
        val latch = synchronized(RuntimeInstructionStore::class.java) {
            sharedJsonCache?.let { return it }
            if (!coldLoadStarted) {
                coldLoadStarted = true
                coldLoadLatch = CountDownLatch(1)
                warmUp(app)
            }
            coldLoadLatch
        }
        if (latch != null) {
            try {
                // Waits until the disk load has finished and filled the cache.
                latch.await()
            } catch (_: InterruptedException) {}
        }
        // If the wait was interrupted before the load filled the cache, this returns "" and the
        // caller sees an empty list.
        return sharedJsonCache ?: ""
    }

    companion object {
        /**
         * A NEXT_REPLY claim blocks other claimers for 60 000 ms after claimedAt.
         */
        private const val CLAIM_LEASE_MS = 60_000L

    /**
     * Created in readRaw under the class monitor before warmUp is launched; warmUp counts it down
     * once the load has run.
     */
    @Volatile
    internal var coldLoadLatch: CountDownLatch? = null
    /**
     * Read and set only under the class monitor, so the cold load is started at most once through
     * readRaw.
     */
    @Volatile
    private var coldLoadStarted: Boolean = false

        /** 全局共享缓存：所有 store 实例共用 */
        @Volatile
    internal var sharedJsonCache: String? = null

        /** 全局单线程写入 scope，limitedParallelism(1) 保证写入顺序 */
        private val sharedPersistScope: CoroutineScope = CoroutineScope(
            SupervisorJob() + Dispatchers.IO.limitedParallelism(1)
        )

        /** 全局 claim 锁 */
        private val globalClaimLock = Object()

        /**
         * 在后台将磁盘 JSON 加载到 sharedJsonCache（仅当缓存仍为空时写入），
         * 完成后释放 coldLoadLatch。
         */
        fun warmUp(appContext: Context) {
            // Returns at once, launching nothing, when the cache already holds data.
            if (sharedJsonCache != null) return
            sharedPersistScope.launch {
                // Any read failure is treated as no stored instructions.
                val json = runCatching {
                    appContext.runtimeInstructionDataStore.data.first()[Keys.INSTRUCTIONS_JSON].orEmpty()
                }.getOrDefault("")
                // A writeAll that filled the cache during the load is newer than the disk copy, so
                // it is kept.
                if (sharedJsonCache == null) {
                    sharedJsonCache = json
                }
                // Runs on the same single-threaded scope as the disk writes, so it waits behind
                // any writes queued before it.
                coldLoadLatch?.countDown()
            }
        }

        private object Keys {
            /**
             * All instructions share this one key, so each write replaces the whole list.
             */
            val INSTRUCTIONS_JSON = stringPreferencesKey("runtime_instructions_json")
        }
    }
}
