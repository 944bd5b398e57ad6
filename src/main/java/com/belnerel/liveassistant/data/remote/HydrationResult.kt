/*
 * Three outcomes of hydration: Hydrated or Reused, each with config id and revision, or Failed
 * with a message.
 */
package com.belnerel.liveassistant.data.remote

sealed class HydrationResult {
    data class Hydrated(
        val configId: String,
        val revision: Int,
    ) : HydrationResult()

    data class Reused(
        val configId: String,
        val revision: Int,
    ) : HydrationResult()

    data class Failed(
        val message: String,
    ) : HydrationResult()
}
