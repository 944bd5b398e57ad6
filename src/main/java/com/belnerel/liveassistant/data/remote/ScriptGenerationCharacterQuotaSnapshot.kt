/*
 * Holds granted, used, reserved and remaining character counts for script generation.
 */
package com.belnerel.liveassistant.data.remote

data class ScriptGenerationCharacterQuotaSnapshot(
    val grantedCharacters: Int,
    val usedCharacters: Int,
    val reservedCharacters: Int,
    val remainingCharacters: Int
)
