/*
 * Returns the same three reserved capabilities for any provider, never reading the receiver.
 */
package com.belnerel.liveassistant.domain.model

fun HardwareAiServiceProvider.reservedCapabilities(): Set<HardwareAiCapability> {
    return setOf(
        HardwareAiCapability.AI_COMMAND,
        HardwareAiCapability.REMOTE_AUDIO,
        HardwareAiCapability.DIRECT_TEXT_TTS,
    )
}
