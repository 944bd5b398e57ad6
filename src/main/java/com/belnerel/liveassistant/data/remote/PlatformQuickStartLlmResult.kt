package com.belnerel.liveassistant.data.remote

/**
 * The platform's quick-start script texts, one list per module, and the model that wrote them.
 */
data class PlatformQuickStartLlmResult(
    val roleDescription: String,
    val coldSceneTexts: List<String>,
    val closingTexts: List<String>,
    val welcomeTexts: List<String>,
    val likeTexts: List<String>,
    val followTexts: List<String>,
    val timedTexts: List<String>,
    val keywordReplyTexts: List<String>,
    val model: String,
)
