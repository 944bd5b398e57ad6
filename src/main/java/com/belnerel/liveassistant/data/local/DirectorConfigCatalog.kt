/*
 * Holds director config records plus an optional current config id, both defaulting to empty or
 * null.
 */
package com.belnerel.liveassistant.data.local

data class DirectorConfigCatalog(
    val records: List<DirectorConfigRecord> = emptyList(),
    val currentConfigId: String? = null
)
