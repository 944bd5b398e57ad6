/*
 * Carries a single ok Boolean as a data class with value equality.
 */
package com.belnerel.liveassistant.data.remote

data class BossSupportSendResponse(
    val ok: Boolean,
)
