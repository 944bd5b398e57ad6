/*
 * Holds stateless rules for the pending playback queue. They decide which ready request plays
 * next, whether a replacing named welcome keeps the earlier start time, and how a new sales push
 * takes over a queued one. Each function works only from the list and the values it is given.
 */
package com.belnerel.liveassistant.domain.audio

object ScheduledPlaybackOrdering {
    /**
     * While any of these is ready to play, cold scene and product explanation requests are held
     * back.
     */
    private val PROMO_BLOCKING_SCENES = setOf(
        LiveAudioSceneType.COMMENT_REPLY,
        LiveAudioSceneType.FOLLOW_THANKS,
        LiveAudioSceneType.WELCOME_NAMED
    )

    /**
     * Any of these may be pre-empted by a live time report that has waited long enough.
     */
    private val BOOSTABLE_TOP_SCENES = setOf(
        LiveAudioSceneType.COMMENT_REPLY,
        LiveAudioSceneType.WELCOME_NAMED,
        LiveAudioSceneType.LIKE_THANKS,
        LiveAudioSceneType.FOLLOW_THANKS,
        LiveAudioSceneType.COLD_SCENE,
        LiveAudioSceneType.PRODUCT_EXPLANATION
    )

    /**
     * Only requests with notBeforeAt <= now are candidates. The highest sceneType.priority wins,
     * and maxByOrNull keeps the first of equal priorities. If the winner is boostable, a ready
     * time report that has waited at least timeReportBoostMs plays instead. For example, with a
     * boost of 60000, a report enqueued at 10000 takes over at now 70000. Returns null when
     * nothing is ready.
     */
    fun pickReady(
        pending: List<LiveAudioPlaybackRequest>,
        now: Long,
        timeReportBoostMs: Long
    ): LiveAudioPlaybackRequest? {
        val hasReadyPromoBlocker = pending.any { item ->
            item.notBeforeAt <= now && item.sceneType in PROMO_BLOCKING_SCENES
        }
        val readyPending = pending.filter { item ->
            item.notBeforeAt <= now &&
                (!hasReadyPromoBlocker ||
                    (item.sceneType != LiveAudioSceneType.COLD_SCENE &&
                        item.sceneType != LiveAudioSceneType.PRODUCT_EXPLANATION))
        }
        val selected = readyPending.maxByOrNull { it.sceneType.priority } ?: return null
        if (selected.sceneType !in BOOSTABLE_TOP_SCENES) {
            return selected
        }

        val boostedTimeReport = pending.firstOrNull { item ->
            item.sceneType == LiveAudioSceneType.LIVE_TIME_REPORT &&
                item.notBeforeAt <= now &&
                now - item.enqueuedAt >= timeReportBoostMs
        }
        return boostedTimeReport ?: selected
    }

    /**
     * When a named welcome replaces another named welcome, the earlier of the two start times is
     * kept, so a replacement never moves the slot later. For example, admission 5000 and old 3000
     * give 3000. An old notBeforeAt of 0 or less is ignored.
     */
    fun anchorWelcomeReplacement(
        incomingScene: LiveAudioSceneType,
        admissionNotBeforeAt: Long,
        replaced: LiveAudioPlaybackRequest?
    ): Long {
        if (incomingScene != LiveAudioSceneType.WELCOME_NAMED) return admissionNotBeforeAt
        if (replaced == null || replaced.sceneType != LiveAudioSceneType.WELCOME_NAMED) return admissionNotBeforeAt
        return replaced.notBeforeAt.takeIf { it > 0L }?.let { oldNotBeforeAt ->
            minOf(admissionNotBeforeAt, oldNotBeforeAt)
        } ?: admissionNotBeforeAt
    }

    /**
     * Allows one queued sales push. A new one replaces the first pending sales push and takes over
     * that request's expiresAt when it is positive, so replacing a push does not extend its
     * lifetime. Other scenes, or a queue with no sales push, give replaced = null and leave
     * incoming unchanged.
     */
    fun applyPromoCap(
        pending: List<LiveAudioPlaybackRequest>,
        incoming: LiveAudioPlaybackRequest
    ): PromoCapResult {
        if (incoming.sceneType != LiveAudioSceneType.SALES_PUSH) {
            return PromoCapResult(replaced = null, incoming = incoming)
        }
        val replaced = pending.firstOrNull { it.sceneType == LiveAudioSceneType.SALES_PUSH }
            ?: return PromoCapResult(replaced = null, incoming = incoming)
        return PromoCapResult(
            replaced = replaced,
            incoming = if (replaced.expiresAt > 0L) {
                incoming.copy(expiresAt = replaced.expiresAt)
            } else {
                incoming
            }
        )
    }

    /**
     * Uses the same test as the blocker check in pickReady.
     */
    fun hasReadyPromoBlockingInteractive(
        pending: List<LiveAudioPlaybackRequest>,
        now: Long
    ): Boolean {
        return pending.any { item ->
            item.notBeforeAt <= now && item.sceneType in PROMO_BLOCKING_SCENES
        }
    }

    data class PromoCapResult(
        val replaced: LiveAudioPlaybackRequest?,
        val incoming: LiveAudioPlaybackRequest
    )
}
