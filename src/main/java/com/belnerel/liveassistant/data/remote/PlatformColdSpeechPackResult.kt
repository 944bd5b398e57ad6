/*
 * Holds the cold-scene texts that were returned and the model name reported with them.
 */
package com.belnerel.liveassistant.data.remote

data class PlatformColdSpeechPackResult(
    val coldSceneTexts: List<String>,
    val model: String
)
