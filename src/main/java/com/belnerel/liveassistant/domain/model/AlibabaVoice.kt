/*
 * Describes one voice; language defaults to the Mandarin label "普通话".
 */
package com.belnerel.liveassistant.domain.model

data class AlibabaVoice(
    val id: String,
    val name: String,
    val description: String,
    val gender: String,
    val language: String = "普通话"
)
