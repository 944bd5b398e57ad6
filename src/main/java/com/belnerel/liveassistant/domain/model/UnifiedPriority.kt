/*
 * Assigns each UnifiedTaskType a fixed integer level through forType. The levels run from 10 to 80
 * and are all distinct. Declaration order does not follow them: QA_HIGH_PRIORITY_AUDIO is declared
 * last but has the largest level, so sorting by ordinal gives a different order than sorting by
 * level.
 */
package com.belnerel.liveassistant.domain.model

enum class UnifiedPriority(
    val level: Int
) {
    GENERATED_REPLY_AUDIO(level = 75),
    VIEWER_COMMENT_REPLY_AUDIO(level = 70),
    VIEWER_FOLLOW_AUDIO(level = 60),
    VIEWER_LIKE_AUDIO(level = 50),
    VIEWER_ENTER_AUDIO(level = 40),
    CLOSING_DEAL(level = 30),
    PRODUCT_EXPLAIN(level = 20),
    COLD_SCENE(level = 10),
    QA_HIGH_PRIORITY_AUDIO(level = 80);

    companion object {
        /**
         * The when covers every UnifiedTaskType value with no else branch, so adding a task type
         * without a branch here stops compilation.
         */
        fun forType(type: UnifiedTaskType): UnifiedPriority {
            return when (type) {
                UnifiedTaskType.QA_HIGH_PRIORITY_AUDIO -> QA_HIGH_PRIORITY_AUDIO
                UnifiedTaskType.GENERATED_REPLY_AUDIO -> GENERATED_REPLY_AUDIO
                UnifiedTaskType.VIEWER_COMMENT_REPLY_AUDIO -> VIEWER_COMMENT_REPLY_AUDIO
                UnifiedTaskType.VIEWER_FOLLOW_AUDIO -> VIEWER_FOLLOW_AUDIO
                UnifiedTaskType.VIEWER_LIKE_AUDIO -> VIEWER_LIKE_AUDIO
                UnifiedTaskType.VIEWER_ENTER_AUDIO -> VIEWER_ENTER_AUDIO
                UnifiedTaskType.CLOSING_DEAL -> CLOSING_DEAL
                UnifiedTaskType.PRODUCT_EXPLAIN -> PRODUCT_EXPLAIN
                UnifiedTaskType.COLD_SCENE -> COLD_SCENE
            }
        }
    }
}
