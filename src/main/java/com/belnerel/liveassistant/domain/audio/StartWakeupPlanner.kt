/*
 * Returns requestedAt when no wakeup is registered (0) or the registered one is later: plan(0,
 * 300) and plan(500, 300) give 300, while plan(200, 300) gives null.
 */
package com.belnerel.liveassistant.domain.audio

/** 返回本次唤醒应注册的新目标时间；已有不晚于请求时间的提醒时返回 null。 */
object StartWakeupPlanner {
    fun plan(currentScheduledAt: Long, requestedAt: Long): Long? =
        requestedAt.takeIf { currentScheduledAt == 0L || currentScheduledAt > requestedAt }
}
