/*
 * Device states. In LiveDeviceConfig.isOnline, RUNNING also counts as online.
 */
package com.belnerel.liveassistant.domain.model

enum class LiveDeviceStatus {
    OFFLINE,
    ONLINE,
    RUNNING
}
