/*
 * Result of a quota reserve call, parsed from the response.
 */
package com.belnerel.liveassistant.data.remote

data class ScriptGenerationReservation(
    val generationRequestId: String,
    val effectiveCharacterCount: Int,
    val status: String
)
