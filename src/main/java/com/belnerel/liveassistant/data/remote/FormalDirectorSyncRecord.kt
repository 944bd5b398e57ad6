/*
 * Holds one config's server sync status: the backend's config and customer ids, module package
 * ids, the last error text, and a timestamp that defaults to creation time.
 */
package com.belnerel.liveassistant.data.remote

import com.belnerel.liveassistant.data.remote.dto.FormalServerSyncState

data class FormalDirectorSyncRecord(
    val localConfigId: String,
    val serverConfigId: String = "",
    val customerId: String = "",
    val state: FormalServerSyncState = FormalServerSyncState.DRAFT_LOCAL,
    val packageIds: Map<String, String> = emptyMap(),
    val lastError: String = "",
    val updatedAt: Long = System.currentTimeMillis()
)
