/*
 * Two execution modes; a record defaults to NEXT_REPLY.
 */
package com.belnerel.liveassistant.domain.model

enum class RuntimeInstructionMode {
    NEXT_REPLY,
    PERSISTENT,
}
