/*
 * Holds the identifiers of one pending audio upload, each defaulting to empty.
 */
package com.belnerel.liveassistant.data.local

data class PendingAudioUpload(
    val configId: String = "",
    val entryId: String = "",
    val fingerprint: String = ""
)
