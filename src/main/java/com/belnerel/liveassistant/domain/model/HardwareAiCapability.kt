/*
 * Capabilities a hardware AI service can offer to the device.
 */
package com.belnerel.liveassistant.domain.model

enum class HardwareAiCapability {
    AI_COMMAND,
    REMOTE_AUDIO,
    DIRECT_TEXT_TTS
}
