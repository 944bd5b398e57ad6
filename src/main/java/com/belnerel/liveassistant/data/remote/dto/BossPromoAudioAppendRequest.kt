/*
 * Request body pairing text with a named file sent as Base64 content.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossPromoAudioAppendRequest(
    val text: String,
    val fileName: String,
    val contentBase64: String,
    val managementLabel: String? = null
)
