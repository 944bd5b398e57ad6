/*
 * Holds a snapshot of how far one setup draft has progressed through the ordered SetupStep wizard.
 * It records the completed steps, a message for each blocked step, and the review fingerprint the
 * snapshot was computed against. The companion builds preset snapshots for an existing config,
 * using its id as both draftId and configId.
 */
package com.belnerel.liveassistant.data.local

data class SetupReadiness(
    val draftId: String,
    val configId: String? = null,
    val completeSteps: Set<SetupStep> = emptySet(),
    val blockedReasons: Map<SetupStep, String> = emptyMap(),
    val reviewVersion: String = ""
) {
    val completedCount: Int get() = SetupStep.entries.count { it in completeSteps }
    /**
     * Follows SetupStep declaration order, so the wizard resumes at the earliest gap even when
     * later steps are done; null once every step is complete.
     */
    val firstIncompleteStep: SetupStep? get() = SetupStep.entries.firstOrNull { it !in completeSteps }
    fun isComplete(step: SetupStep): Boolean = step in completeSteps
    companion object {
        fun forCompletedConfig(configId: String): SetupReadiness = SetupReadiness(
            draftId = configId,
            configId = configId,
            completeSteps = SetupStep.entries.toSet(),
            blockedReasons = mapOf(
                SetupStep.ASSETS to "正式音频尚未生成，请先生成可播放音频再开始导播"
            )
        )
        fun forConfigNeedsReview(configId: String): SetupReadiness = SetupReadiness(
            draftId = configId,
            configId = configId,
            completeSteps = setOf(
                SetupStep.PROFILE,
                SetupStep.ROOM,
                SetupStep.VOICE,
                SetupStep.PLAN,
                SetupStep.ASSETS
            ),
            blockedReasons = mapOf(
                SetupStep.REVIEW to "本场话术已更新，请重新执行一次配置检查",
                SetupStep.ASSETS to "正式音频尚未生成，请先生成可播放音频再开始导播"
            )
        )
    }
}
