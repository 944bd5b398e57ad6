/*
 * Lists where a speech pack item comes from; SpeechPackItem defaults to IMPORTED.
 */
package com.belnerel.liveassistant.domain.model

enum class SpeechPackSourceType {
    LOCAL_TEMPORARY,
    IMPORTED,
    MIGRATED_LEGACY
}
