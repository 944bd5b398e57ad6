/*
 * Value type for one customer's formal config, holding its sync state, device binding, revision,
 * JSON text, script items, fixed audio assets and raw body.
 */
package com.belnerel.liveassistant.data.remote.dto

/**
 * Callers must pass both ids, the sync state, both lists and rawBody; every other field defaults
 * to null, 0 or an empty string.
 */
data class BossFormalConfigSnapshot(
    val configId: String,
    val customerId: String,
    val syncState: FormalServerSyncState,
    val deviceId: Int? = null,
    val revision: Int = 0,
    val configName: String = "",
    val profileJson: String = "",
    val configJson: String = "",
    val voiceProfileId: String? = null,
    val coldSummary: BossFormalColdSummary? = null,
    val deviceMac: String? = null,
    val deviceName: String? = null,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    val scriptItems: List<BossFormalScriptItem>,
    val fixedAudioAssets: List<BossFormalFixedAudioAsset>,
    val rawBody: String
)
