/*
 * Lists the preflight checks that a result records as passed or failed.
 */
package com.belnerel.liveassistant.data.local

enum class OperationalPreflightCheck {
    HEALTH,
    LOGIN,
    DEVICE_BINDING,
    ENTITLEMENT,
    REMAINING_TIME,
    CONFIG,
    VOICE,
    AUDIO,
    LOCAL_PLAYER
}
