/*
 * Stateless checks that decide whether a cold-scene or product-explanation slot should give way to
 * other queued playback requests, based on scene type, due time and priority.
 */
package com.belnerel.liveassistant.domain.audio

object ColdFillAdmission {

    /**
     * 待播队列里是否存在已到期、且场景与当前槽位不同的额外工作。
     */
    fun hasReadyPendingOtherThan(
        scene: LiveAudioSceneType,
        pending: List<LiveAudioPlaybackRequest>,
        now: Long
    ): Boolean {
        // A request is due once notBeforeAt is at or before now, and pending items of the same
        // scene never count.
        return pending.any { it.sceneType != scene && it.notBeforeAt <= now }
    }

    /**
     * 当前为冷场/讲品且允许被打断时，返回已到期、优先级更高的待播请求中优先级最高的一条。
     */
    fun readyIncomingToTakeOverCold(
        current: LiveAudioPlaybackRequest?,
        pending: List<LiveAudioPlaybackRequest>,
        now: Long
    ): LiveAudioPlaybackRequest? {
        if (current == null) return null
        // Only cold-scene and product-explanation playback can be taken over, and other scenes
        // return null.
        if (current.sceneType != LiveAudioSceneType.COLD_SCENE &&
            current.sceneType != LiveAudioSceneType.PRODUCT_EXPLANATION
        ) return null
        val runtimePolicy = current.runtimePolicy
        // A missing runtime policy is treated as interruptible.
        if (runtimePolicy != null && !runtimePolicy.canBeInterrupted) return null
        // Example: with current priority 1 and due pending items at priorities 3 and 5, the
        // priority-5 item wins, and ties keep the first one met.
        return pending.asSequence()
            .filter { it.notBeforeAt <= now && it.sceneType.priority > current.sceneType.priority }
            .maxByOrNull { it.sceneType.priority }
    }
}
