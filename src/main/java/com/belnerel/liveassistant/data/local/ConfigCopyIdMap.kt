/*
 * Holds the source and target configuration IDs of a copy, plus one string-to-string ID map per
 * kind; every field defaults to empty.
 */
package com.belnerel.liveassistant.data.local

data class ConfigCopyIdMap(
    val sourceConfigId: String = "",
    val targetConfigId: String = "",
    val productIds: Map<String, String> = emptyMap(),
    val moduleItemIds: Map<String, String> = emptyMap(),
    val taskIds: Map<String, String> = emptyMap(),
    val packageIds: Map<String, String> = emptyMap(),
    val speechItemIds: Map<String, String> = emptyMap(),
    val audioStateKeys: Map<String, String> = emptyMap(),
)
