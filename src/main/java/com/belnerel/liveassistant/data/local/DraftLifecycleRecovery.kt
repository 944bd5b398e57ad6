/*
 * Three constants with no properties or behavior defined here.
 */
package com.belnerel.liveassistant.data.local

internal enum class DraftLifecycleRecovery {
    UNCHANGED,
    BIND_EXISTING,
    CLEAR_FOREIGN_OR_MISSING,
}
