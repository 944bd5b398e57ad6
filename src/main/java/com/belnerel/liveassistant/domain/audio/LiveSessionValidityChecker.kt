/*
 * Contract asking whether a session, config and device are still current.
 */
package com.belnerel.liveassistant.domain.audio

interface LiveSessionValidityChecker {
    fun isCurrentSessionActive(
        liveSessionId: String?,
        configId: String?,
        deviceId: String?
    ): Boolean
}
