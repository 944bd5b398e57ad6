/*
 * Five states a setup operation can be in, from idle to failed.
 */
package com.belnerel.liveassistant.data.local

enum class SetupOperationState {
    IDLE,
    GENERATING,
    READY,
    PARTIAL,
    FAILED
}
