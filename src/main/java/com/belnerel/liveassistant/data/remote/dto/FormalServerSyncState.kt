/*
 * Lists four sync states: local draft, syncing, failed, or formal server.
 */
package com.belnerel.liveassistant.data.remote.dto

enum class FormalServerSyncState {
    DRAFT_LOCAL,
    SYNCING,
    SYNC_FAILED,
    FORMAL_SERVER
}
