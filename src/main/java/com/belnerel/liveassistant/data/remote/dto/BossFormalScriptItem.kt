/*
 * Carries one script item of a package: text, enabled flag, audio status and ids, and voice,
 * speed, volume and pitch values.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossFormalScriptItem(
    val scriptItemId: String,
    val packageId: String,
    val moduleType: String,
    val text: String,
    val enabled: Boolean,
    val audioStatus: String,
    val audioId: String,
    val audioSourceType: String? = null,
    val managementLabel: String? = null,
    val audioTextVersion: Int? = null,
    val version: Int = 0,
    val durationMs: Long = 0L,
    val voiceId: String,
    val speed: Double,
    val volume: Double,
    val pitch: Double,
    val createdAt: String,
    val updatedAt: String
)
