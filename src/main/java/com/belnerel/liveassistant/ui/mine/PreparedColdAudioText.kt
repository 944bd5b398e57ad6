/*
 * Private record pairing prepared text with a compression flag and an optional skip reason.
 */
package com.belnerel.liveassistant.ui.mine

private data class PreparedColdAudioText(
    val text: String,
    val compressed: Boolean,
    val skipReason: String? = null
)
