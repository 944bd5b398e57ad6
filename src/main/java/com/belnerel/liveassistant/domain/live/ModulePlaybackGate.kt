/*
 * Decides per key whether a module's playback should be skipped, using an in-flight slot for a
 * request queued but not yet playing, a cooldown since the last start, and a window with a quota
 * and minimum spacing. The expected order is a check, then markEnqueued, then either markStarted
 * when audio begins or markAborted or clearInFlight. Only markStarted with the matching requestId
 * advances the cooldown and window counters; the checks themselves never count a pass.
 */
package com.belnerel.liveassistant.domain.live

import java.util.concurrent.ConcurrentHashMap

/**
 * 模块级播放守门：按 key 管理 in-flight、冷却与窗口配额。
 */
class ModulePlaybackGate {

    // key -> 期望的 requestId（来自已入队但尚未开始播放的合成）
    private val inFlight = ConcurrentHashMap<String, String>()

    // key -> 上一次实际开始播放的时间（毫秒）
    private val lastPlayedAt = ConcurrentHashMap<String, Long>()
    // key -> 当前窗口起始时间(ms)；key -> 窗口内已播放次数；key -> 上一次允许的时间(ms)
    private val windowStartAt = ConcurrentHashMap<String, Long>()
    private val windowCount = ConcurrentHashMap<String, Int>()
    private val lastAllowedAt = ConcurrentHashMap<String, Long>()

    /**
     * Example: cooldownSec 5, last start at 10_000, now 14_000 gives 4000 < 5000, so ignored; at
     * 15_000 it passes. A cooldown of zero or less disables only the time check.
     */
    fun shouldIgnore(key: String, cooldownSec: Int, nowMs: Long): Boolean {
        if (inFlight.containsKey(key)) return true
        if (cooldownSec <= 0) return false
        val last = lastPlayedAt[key] ?: return false
        return nowMs - last < cooldownSec * 1000L
    }

    /**
     * 允许"同 key 覆盖"的准入判定：不因 in-flight 阻断；
     * 窗口内配额用尽或距上次通过不足最小间隔 windowMs/quota 时阻断。
     */
    fun shouldIgnoreWindowedAllowingReplacement(key: String, windowMs: Long, quota: Int, nowMs: Long): Boolean {
        // The first check for a key opens its window at nowMs; windows shorter than 1000 ms are
        // treated as 1000 ms.
        val q = quota.coerceAtLeast(1)
        var start = windowStartAt[key] ?: nowMs
        if (nowMs - start >= windowMs.coerceAtLeast(1000L)) {
            start = nowMs
            windowStartAt[key] = start
            windowCount[key] = 0
        } else {
            windowStartAt[key] = start
        }
        if ((windowCount[key] ?: 0) >= q) return true
        // Example: windowMs 60_000 and quota 3 give a 20_000 ms spacing; a last pass of 0 means
        // none yet, so nothing blocks.
        val minIntervalMs = (windowMs / q).coerceAtLeast(1000L)
        val last = lastAllowedAt[key] ?: 0L
        return last > 0L && nowMs - last < minIntervalMs
    }

    /**
     * 窗口+配额+最小间隔门控：[windowMs] 内最多 [quota] 次、相邻通过最小间隔 windowMs/quota。
     * 命中：in-flight 或 (窗口内配额用尽) 或 (距上次通过不足最小间隔)。
     */
    fun shouldIgnoreWindowed(
        key: String,
        windowMs: Long,
        quota: Int,
        nowMs: Long
    ): Boolean {
        // Same window logic as the replacement variant, except an in-flight request blocks first.
        if (inFlight.containsKey(key)) return true
        val q = quota.coerceAtLeast(1)
        var start = windowStartAt[key] ?: nowMs
        if (nowMs - start >= windowMs.coerceAtLeast(1000L)) {
            start = nowMs
            windowStartAt[key] = start
            windowCount[key] = 0
        } else {
            windowStartAt[key] = start
        }
        if ((windowCount[key] ?: 0) >= q) return true
        val minIntervalMs = (windowMs / q).coerceAtLeast(1000L)
        val last = lastAllowedAt[key] ?: 0L
        return last > 0L && nowMs - last < minIntervalMs
    }

    /** 标记已入队；同 key 已有 in-flight 时保留旧 requestId。 */
    fun markEnqueued(key: String, requestId: String) {
        // A second enqueue keeps the first requestId, so markStarted with the second id returns
        // false.
        inFlight.putIfAbsent(key, requestId)
    }

    /** 当 TTS 真正开始播放时调用；仅当 requestId 与 in-flight 匹配才更新冷却时间戳。 */
    fun markStarted(key: String, requestId: String, cooldownSec: Int, nowMs: Long): Boolean {
        // Two-argument remove deletes only when the stored id equals requestId.
        val matched = inFlight.remove(key, requestId)
        if (matched) {
            // With cooldownSec of zero or less the old lastPlayedAt stays, so a later positive
            // cooldown measures from that older start.
            if (cooldownSec > 0) lastPlayedAt[key] = nowMs
            windowCount.merge(key, 1) { a, b -> a + b }
            lastAllowedAt[key] = nowMs
            windowStartAt.putIfAbsent(key, nowMs)
        }
        return matched
    }

    /** 标记已入队但被中断；不更新冷却时间戳。 */
    fun markAborted(key: String, requestId: String) {
        inFlight.remove(key, requestId)
    }

    /** 仅清除 in-flight 占位，不影响冷却时间戳。 */
    fun clearInFlight(key: String) {
        // Removes the slot whatever requestId it holds.
        inFlight.remove(key)
    }

    /** 当前 key 是否有 in-flight（入队未播放）。 */
    fun isInFlight(key: String): Boolean = inFlight.containsKey(key)

    /**
     * Clears all five maps, so every key starts as if never seen.
     */
    fun reset() {
        inFlight.clear()
        lastPlayedAt.clear()
        windowStartAt.clear()
        windowCount.clear()
        lastAllowedAt.clear()
    }
}
