/*
 * Five generation states a script entry can report, READY by default.
 */
package com.belnerel.liveassistant.domain.model

enum class ScriptEntryGenerationStatus {
    DRAFT,
    RESERVED,
    GENERATING,
    READY,
    FAILED
}
