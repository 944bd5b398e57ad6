/*
 * Decides, for each audio request, which queued items from the same module to drop, the earliest
 * time it may start, and whether it may interrupt what is playing. It does this from timing state
 * kept per module, keyed by config id plus the policy's module key. markStarted and markCompleted
 * write that state, and admit later reads it to derive cooldown and interval deadlines. Every path
 * through admit accepts the request, so limits show up only as drops and a delayed start time;
 * reset clears all module state.
 */
package com.belnerel.liveassistant.domain.audio

/**
 * 导演模式播报策略。
 *
 * 职责：决定一条音频最早何时可以开始播、需要丢弃哪些排队项，以及能否打断当前播放；不负责真正播放。
 */
class DirectorPlaybackPolicyEngine {

    /**
     * A null policy exempts the request from per-module limits, and markStarted and markCompleted
     * then leave module state untouched.
     */
    data class RequestSnapshot(
        val id: String,
        val sceneType: LiveAudioSceneType,
        val configId: String,
        val policy: DirectorPlaybackPolicy?,
    )

    /**
     * notBeforeAt is an absolute time in the same units as the caller's now, and droppedPendingIds
     * holds ids taken from the pending list passed to admit.
     */
    data class Admission(
        val accepted: Boolean,
        val droppedPendingIds: List<String> = emptyList(),
        val notBeforeAt: Long = 0L,
        val mayInterruptCurrent: Boolean = false,
        val reason: String = "",
    )

    /**
     * A zero timestamp means the event has not happened yet, so the deadline derived from it is
     * treated as zero and ignored.
     */
    private data class ModuleState(
        var lastRoundStartedAt: Long = 0L,
        var lastStartedAt: Long = 0L,
        var roundCompletedAt: Long = 0L,
        var completedInRound: Int = 0,
    )

    private val states = linkedMapOf<String, ModuleState>()

    /**
     * This is in milliseconds, since it is added to now alongside deadlines built from seconds
     * times 1000.
     */
    private val WELCOME_MAX_WAIT_MS = 5_000L

    fun admit(
        request: RequestSnapshot,
        current: RequestSnapshot?,
        pending: List<RequestSnapshot>,
        now: Long,
    ): Admission {
        // 冷场和产品讲解不受模块策略限制，立即准入。
        if (request.sceneType == LiveAudioSceneType.COLD_SCENE ||
            request.sceneType == LiveAudioSceneType.PRODUCT_EXPLANATION) {
            return Admission(true, notBeforeAt = now, mayInterruptCurrent = canInterrupt(current, request))
        }
        val interrupt = canInterrupt(current, request)
        // A request without a policy starts now and follows only the general interruption rules.
        val policy = request.policy ?: return Admission(true, notBeforeAt = now, mayInterruptCurrent = interrupt)
        val key = request.keyFor()
        val state = states.getOrPut(key) { ModuleState() }
        val sameModulePending = pending
            .filter { it.keyFor() == key }
        val dropped = mutableListOf<String>()
        // When this module's queue is already at its maximum, the oldest pending item (first in
        // the list) is dropped.
        if (sameModulePending.size >= policy.normalizedMaxQueueSize) {
            dropped += sameModulePending.firstOrNull()?.id.orEmpty()
        }
        // A round counts the new request plus its pending peers; for example, 3 pending with at
        // most 2 per round gives an overflow of 2, so the first two pending items are dropped.
        val roundItems = sameModulePending.size + 1
        val overflowCount = roundItems - policy.normalizedMaxItemsPerRound
        if (overflowCount > 0) dropped += sameModulePending.take(overflowCount).map { it.id }.filter(String::isNotBlank)
        // The oldest item can be selected by both checks, so duplicates are removed here, along
        // with blank ids.
        val uniqueDropped = dropped.distinct().filter(String::isNotBlank)

        // Each deadline is an event time plus a number of seconds; for example, a round completed
        // at 10_000 with a 5-second cooldown gives 15_000.
        val roundCooldownUntil = if (state.roundCompletedAt <= 0L) 0L else
            state.roundCompletedAt + policy.normalizedCooldownSecondsAfterRound * 1_000L
        val roundIntervalUntil = if (state.lastRoundStartedAt <= 0L) 0L else
            state.lastRoundStartedAt + policy.normalizedProcessIntervalSeconds * 1_000L
        val minIntervalUntil = if (state.lastStartedAt <= 0L) 0L else
            state.lastStartedAt + policy.normalizedMinIntervalSeconds * 1_000L
        // A new round begins only when nothing from the same module is pending or playing.
        val firstInRound = pending.none { it.keyFor() == key } && current?.keyFor() != key
        val notBeforeAt = when {
            // 欢迎/感谢是互动即时反馈，只遵守最小间隔；欢迎语最多等待 WELCOME_MAX_WAIT_MS。
            request.sceneType == LiveAudioSceneType.WELCOME_NAMED ->
                minOf(maxOf(now, minIntervalUntil), now + WELCOME_MAX_WAIT_MS)
            request.sceneType == LiveAudioSceneType.LIKE_THANKS ||
                request.sceneType == LiveAudioSceneType.FOLLOW_THANKS -> maxOf(now, minIntervalUntil)
            // 同一轮内的后续条目只遵守最小间隔；新一轮还要等待轮次冷却和处理间隔。
            !firstInRound -> maxOf(now, minIntervalUntil)
            else -> maxOf(now, roundCooldownUntil, roundIntervalUntil, minIntervalUntil)
        }
        return Admission(
            accepted = true,
            droppedPendingIds = uniqueDropped,
            notBeforeAt = notBeforeAt,
            mayInterruptCurrent = policy.allowInterruptOthers && interrupt,
        )
    }

    fun markStarted(request: RequestSnapshot, now: Long) {
        if (request.policy == null) return
        val state = states.getOrPut(request.keyFor()) { ModuleState() }
        // The round start is recorded only when nothing has completed in the current round, so
        // later items in that round keep the first start time.
        if (state.lastRoundStartedAt == 0L || state.completedInRound == 0) state.lastRoundStartedAt = now
        state.lastStartedAt = now
    }

    fun markCompleted(request: RequestSnapshot, hasPendingForModule: Boolean, now: Long) {
        val policy = request.policy ?: return
        val state = states.getOrPut(request.keyFor()) { ModuleState() }
        state.completedInRound += 1
        // For example, with at most 2 per round, the second completion closes the round even if
        // more are pending, and that completion time starts the cooldown.
        if (!hasPendingForModule || state.completedInRound >= policy.normalizedMaxItemsPerRound) {
            // 轮次冷却从本轮完成开始。
            state.roundCompletedAt = now
            state.completedInRound = 0
        }
    }

    fun mayInterruptActive(current: RequestSnapshot?, incoming: RequestSnapshot): Boolean {
        return canInterrupt(current, incoming)
    }

    fun reset() { states.clear() }

    /**
     * A null policy contributes an empty module part, so such requests share one key per config
     * id.
     */
    private fun RequestSnapshot.keyFor(): String = "$configId|${policy?.moduleKey.orEmpty()}"

    private fun canInterrupt(current: RequestSnapshot?, incoming: RequestSnapshot): Boolean {
        if (current == null) return false
        // 管理员播报总能插播，且自身不可被打断。
        if (incoming.sceneType == LiveAudioSceneType.ADMIN_BROADCAST) return true
        if (current.sceneType == LiveAudioSceneType.ADMIN_BROADCAST) return false
        // 只有正在播的冷场或产品讲解可被其他类型的播报打断，除非其策略禁止。
        val currentIsColdOrProduct = current.sceneType == LiveAudioSceneType.COLD_SCENE ||
            current.sceneType == LiveAudioSceneType.PRODUCT_EXPLANATION
        if (!currentIsColdOrProduct) return false
        val currentPolicy = current.policy
        if (currentPolicy != null && !currentPolicy.canBeInterrupted) return false
        return incoming.sceneType != LiveAudioSceneType.COLD_SCENE &&
            incoming.sceneType != LiveAudioSceneType.PRODUCT_EXPLANATION
    }
}
