/*
 * Counts taps in a process-wide object and sets unlocked on the fifteenth tap; after that, tap
 * returns false without counting until resetForTest clears both fields.
 */
package com.belnerel.liveassistant.ui.mine

/// 收录功能的隐藏解锁：连点达到阈值后解锁。
/// 纯内存计数，应用重启后回到锁定。
object CollectDevGate {
    private const val THRESHOLD = 15
    private var taps = 0

    @Volatile
    var unlocked = false
        private set                     // 仅本类可写

    /// 记一次点击；返回是否恰好在本次点击时达到解锁阈值（调用方据此切 UI 重组）。
    fun tap(): Boolean {
        if (unlocked) return false
        taps++
        if (taps >= THRESHOLD) {
            unlocked = true
            return true
        }
        return false
    }

    /// 仅测试用：重置解锁态（生产路径调 [tap] 单向解锁）。
    fun resetForTest() {
        taps = 0
        unlocked = false
    }
}
