/*
 * Names the kinds of tasks, and UnifiedPriority.forType gives each one its own priority level.
 */
package com.belnerel.liveassistant.domain.model

enum class UnifiedTaskType {
    COLD_SCENE,
    PRODUCT_EXPLAIN,
    CLOSING_DEAL,
    VIEWER_ENTER_AUDIO,
    VIEWER_FOLLOW_AUDIO,
    VIEWER_LIKE_AUDIO,
    VIEWER_COMMENT_REPLY_AUDIO,
    GENERATED_REPLY_AUDIO,
    QA_HIGH_PRIORITY_AUDIO
}
