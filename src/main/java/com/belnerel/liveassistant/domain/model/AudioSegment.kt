/*
 * Holds one segment's kind, its text and a file path that may be null.
 */
package com.belnerel.liveassistant.domain.model

data class AudioSegment(
    val type: AudioSegmentType,
    val text: String,
    val filePath: String?
)
