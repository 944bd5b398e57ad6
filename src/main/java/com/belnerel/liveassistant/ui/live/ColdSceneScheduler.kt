/*
 * Decides from queue state and a silence timer whether to enqueue one cold-scene item, and returns
 * that choice with a reason.
 */
package com.belnerel.liveassistant.ui.live

import com.belnerel.liveassistant.domain.audio.LiveAudioSceneType

object ColdSceneScheduler {
    data class Decision(val enqueueOne: Boolean, val reason: String)

    fun decide(
        idleRequiredMs: Long,
        idleSinceMs: Long,
        nowMs: Long,
        currentSceneType: LiveAudioSceneType,
        pendingColdCount: Int,
    ): Decision {
        if (currentSceneType == LiveAudioSceneType.COLD_SCENE) {
            return Decision(false, "冷场播放中")
        }
        /**
         * This is checked before any timing, so at most one cold item ever waits in the queue.
         */
        if (pendingColdCount > 0) {
            return Decision(false, "已有排队冷场（队列最多一条）")
        }
        /**
         * A non-positive idleSinceMs means the silence timer has not started, so no duration is
         * computed.
         */
        if (idleSinceMs <= 0L) {
            return Decision(false, "队列不空闲（有播放/就绪项，未开始静音计时）")
        }
        /**
         * For example, idleSinceMs 10000 and nowMs 25000 give 15000, and with idleRequiredMs 15000
         * the >= check enqueues.
         */
        val idleDuration = nowMs - idleSinceMs
        return if (idleDuration >= idleRequiredMs) {
            Decision(true, "连续静音已满设置秒数")
        } else {
            Decision(false, "静音未满（${idleDuration}ms < ${idleRequiredMs}ms）")
        }
    }
}
