/*
 * A selectable tag whose fact text defaults to its label when omitted.
 */
package com.belnerel.liveassistant.domain.quickstart

data class QuickTagOption(
    val label: String,
    val factText: String = label,
)
