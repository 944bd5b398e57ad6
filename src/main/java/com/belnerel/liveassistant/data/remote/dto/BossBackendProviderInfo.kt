/*
 * Pairs the llm and tts strings; both are required, with no defaults.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossBackendProviderInfo(
    val llm: String,
    val tts: String,
)
