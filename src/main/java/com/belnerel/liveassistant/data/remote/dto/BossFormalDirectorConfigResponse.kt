/*
 * Carries a director config reply's ids, sync state, packages and raw body; deviceId may be null.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossFormalDirectorConfigResponse(
    val accountId: String,
    val customerId: String,
    val configId: String,
    val syncState: FormalServerSyncState,
    val packages: List<BossFormalPackageId>,
    val deviceId: Int? = null,
    val rawBody: String
)
