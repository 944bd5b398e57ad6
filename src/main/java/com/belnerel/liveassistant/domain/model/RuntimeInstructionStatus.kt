/*
 * Enumerates the six status values a runtime instruction can carry.
 */
package com.belnerel.liveassistant.domain.model

enum class RuntimeInstructionStatus {
    DRAFT,

    ACTIVE,

    COMPLETED,

    CLEARED,

    EXPIRED,

    FAILED
}
