/*
 * Splits plan items into unique, reusable and pending lists; each reported count is simply the
 * size of one list.
 */
package com.belnerel.liveassistant.domain.audio

data class FormalAudioPreflight(
    val uniqueItems: List<FormalAudioPlanItem>,
    val reusableItems: List<FormalAudioPlanItem>,
    val pendingItems: List<FormalAudioPlanItem>,
) {
    val uniqueSpeechCount: Int get() = uniqueItems.size
    val verifiedReuseCount: Int get() = reusableItems.size
    val estimatedNewTtsCalls: Int get() = pendingItems.size
}
