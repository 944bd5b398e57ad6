/*
 * Lists the four kinds of device terminal, including two legacy external variants.
 */
package com.belnerel.liveassistant.domain.model

enum class DeviceTerminalType {
    ANDROID_APP,
    WEB_CLIENT,
    LEGACY_EXTERNAL_A,
    LEGACY_EXTERNAL_B,
}
