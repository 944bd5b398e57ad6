/*
 * Keeps at most one runtime per live session id in a map guarded by a single lock, so register,
 * lookup and removal can run from different threads.
 */
package com.belnerel.liveassistant.domain.audio

/**
 * Live 会话级运行时注册表。
 */
object RuntimeInstructionExecutionRuntimeRegistry {
    private val lock = Any()
    private val runtimes = mutableMapOf<String, RuntimeInstructionExecutionRuntime>()

    fun register(liveSessionId: String, runtime: RuntimeInstructionExecutionRuntime) {
        synchronized(lock) { runtimes[liveSessionId] = runtime }
    }

    fun get(liveSessionId: String): RuntimeInstructionExecutionRuntime? = synchronized(lock) { runtimes[liveSessionId] }

    /**
     * The runtime is removed under the lock but stopped outside it; the result is null when
     * nothing was registered.
     */
    fun stopSession(liveSessionId: String): Unit? {
        val runtime = synchronized(lock) { runtimes.remove(liveSessionId) }
        return runtime?.stopSession(liveSessionId)
    }

    /**
     * Removes the entry without stopping its runtime.
     */
    fun clearForSession(liveSessionId: String): RuntimeInstructionExecutionRuntime? {
        return synchronized(lock) { runtimes.remove(liveSessionId) }
    }
}
