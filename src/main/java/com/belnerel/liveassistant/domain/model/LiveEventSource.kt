/*
 * Marks whether an event came from the simulator or a platform adapter.
 */
package com.belnerel.liveassistant.domain.model

enum class LiveEventSource {
    SIMULATOR,
    PLATFORM_ADAPTER
}
