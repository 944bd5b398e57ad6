/*
 * Lists interrupt policies, from never interrupting to interrupting any, plus queue-only.
 */
package com.belnerel.liveassistant.domain.model

enum class UnifiedInterrupt {
    NEVER,
    LOWER_PRIORITY,
    ANY,
    QUEUE_ONLY
}
