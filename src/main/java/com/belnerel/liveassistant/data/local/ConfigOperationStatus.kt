/*
 * Enumerates the RUNNING, COMPLETED and FAILED states of config operations.
 */
package com.belnerel.liveassistant.data.local

enum class ConfigOperationStatus {
    RUNNING,
    COMPLETED,
    FAILED,
}
