/*
 * Lifecycle states of a stored draft; non-ACTIVE drafts are pruned by age and count.
 */
package com.belnerel.liveassistant.data.local

enum class SetupDraftStatus {
    ACTIVE,
    COMPLETED,
    ABANDONED
}
