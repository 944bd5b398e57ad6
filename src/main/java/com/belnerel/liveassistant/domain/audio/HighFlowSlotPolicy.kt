/*
 * Decides whether an incoming playback request joins the pending queue, is dropped, or takes the
 * place of the last interactive request already queued. decide compares scene priorities, and
 * planInteractiveSlot applies the result to a list. planInteractiveSlot builds any changed queue
 * as a new list and returns it in a SlotPlan.
 */
package com.belnerel.liveassistant.domain.audio

/** 高周转交互位竞争策略 */
object HighFlowSlotPolicy {

    enum class Decision {
        INSERT_NEW,
        DROP_NEW,
        REPLACE_EXISTING
    }

    /**
     * replaced is set only for REPLACE_EXISTING; newPending is the queue to use afterwards, and
     * for DROP_NEW it is pending itself.
     */
    data class SlotPlan(
        val decision: Decision,
        val replaced: LiveAudioPlaybackRequest?,
        val newPending: List<LiveAudioPlaybackRequest>
    )

    val INTERACTIVE_SCENES: Set<LiveAudioSceneType> = setOf(
        LiveAudioSceneType.COMMENT_REPLY,
        LiveAudioSceneType.FOLLOW_THANKS,
        LiveAudioSceneType.WELCOME_NAMED,
        LiveAudioSceneType.LIKE_THANKS
    )

    /** 同优先级时，仅已有请求属于这类场景才采用 latest-wins */
    private val LATEST_WINS_SCENES: Set<LiveAudioSceneType> = setOf(
        LiveAudioSceneType.WELCOME_NAMED,
        LiveAudioSceneType.FOLLOW_THANKS
    )

    fun isInteractive(scene: LiveAudioSceneType?): Boolean = scene in INTERACTIVE_SCENES

    /**
     * A non-interactive new scene or an empty slot always inserts. Higher priority wins and lower
     * is dropped. On equal priority, the existing request is replaced only when its scene is
     * WELCOME_NAMED or FOLLOW_THANKS, so two equal COMMENT_REPLY requests keep the older one.
     */
    fun decide(existingScene: LiveAudioSceneType?, newScene: LiveAudioSceneType): Decision {
        if (!isInteractive(newScene)) {
            return Decision.INSERT_NEW
        }
        if (existingScene == null) {
            return Decision.INSERT_NEW
        }
        return when {
            newScene.priority > existingScene.priority -> Decision.REPLACE_EXISTING
            newScene.priority < existingScene.priority -> Decision.DROP_NEW
            existingScene in LATEST_WINS_SCENES -> Decision.REPLACE_EXISTING
            else -> Decision.DROP_NEW
        }
    }

    /**
     * 在 pending 中查找最后一个交互位请求；若新请求应替换则返回新队列，应丢弃则保持原队列（DROP）。
     */
    fun planInteractiveSlot(
        pending: List<LiveAudioPlaybackRequest>,
        incoming: LiveAudioPlaybackRequest
    ): SlotPlan {
        // Requests without the highFlowInteractive flag skip slot competition and are appended.
        if (!incoming.highFlowInteractive || !isInteractive(incoming.sceneType)) {
            return SlotPlan(Decision.INSERT_NEW, null, pending + incoming)
        }
        // Only the last interactive entry competes; earlier interactive entries stay untouched.
        val existingIndex = pending.indexOfLast { isInteractive(it.sceneType) }
        if (existingIndex < 0) {
            return SlotPlan(Decision.INSERT_NEW, null, pending + incoming)
        }
        val existing = pending[existingIndex]
        return when (decide(existing.sceneType, incoming.sceneType)) {
            // Unreachable here, since incoming and existing are both interactive; it keeps the
            // when exhaustive.
            Decision.INSERT_NEW -> SlotPlan(Decision.INSERT_NEW, null, pending + incoming)
            Decision.DROP_NEW -> SlotPlan(Decision.DROP_NEW, null, pending)
            Decision.REPLACE_EXISTING -> {
                val mutable = pending.toMutableList()
                mutable.removeAt(existingIndex)
                mutable.add(incoming)
                SlotPlan(Decision.REPLACE_EXISTING, existing, mutable)
            }
        }
    }
}
