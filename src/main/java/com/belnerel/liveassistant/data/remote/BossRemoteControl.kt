/*
 * Immutable snapshot of named toggles, audio settings, voice and plan, tagged with a revision.
 */
package com.belnerel.liveassistant.data.remote

data class BossRemoteControl(
    val revision: Long,
    val toggles: Map<String, Boolean>,
    val volume: Double,
    val speed: Double,
    val pitch: Double,
    val muted: Boolean,
    val voice: String,
    val planId: String = "",
    val planName: String = "",
)
