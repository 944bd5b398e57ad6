package com.belnerel.liveassistant.data.local

import java.util.UUID

/**
 * One step of an automation plan: an hour offset together with the content
 * pack ([packId]) and voice ([voiceId]) it selects. [packName]/[voiceName]
 * are labels stored alongside the ids.
 */
data class AutomationPlanStep(
    val id: String = UUID.randomUUID().toString(),
    val hourOffset: Double = 2.0,
    val packId: String = "",
    val packName: String = "",
    val voiceId: String = "",
    val voiceName: String = "",
    val enabled: Boolean = true,
)
