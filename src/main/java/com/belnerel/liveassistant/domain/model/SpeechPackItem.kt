/*
 * Holds one categorized, ordered text entry of a speech pack; updatedAt defaults to createdAt,
 * which itself defaults to construction time in milliseconds.
 */
package com.belnerel.liveassistant.domain.model

data class SpeechPackItem(
    val id: String,
    val configId: String,
    val packageId: String,
    val category: String,
    val text: String,
    val enabled: Boolean = true,
    val order: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
    val sourceType: SpeechPackSourceType = SpeechPackSourceType.IMPORTED
)
