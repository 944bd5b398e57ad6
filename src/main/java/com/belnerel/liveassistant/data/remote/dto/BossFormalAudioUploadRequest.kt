/*
 * Carries one Base64-encoded file for a script item; duration defaults to zero and the label is
 * optional.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossFormalAudioUploadRequest(
    val scriptItemId: String,
    val fileName: String,
    val contentBase64: String,
    val durationMs: Long = 0L,
    val managementLabel: String? = null
)
