/*
 * Immutable state of one terminal (license, chosen config and playback settings); copy() keeps the
 * old updatedAt unless a new value is passed.
 */
package com.belnerel.liveassistant.domain.model

data class SoftwareDirectorTerminal(
    val terminalId: String,
    val displayName: String,
    val licenseCode: String = "",
    val selectedConfigId: String = "",
    val selectedConfigName: String = "",
    val isRunning: Boolean = false,
    val volume: Int = 70,
    val muted: Boolean = false,
    val playbackSpeed: Float = 1f,
    val updatedAt: Long = System.currentTimeMillis()
) {
    /**
     * Computed on each read, and isBlank means a whitespace-only licenseCode also counts as
     * unbound.
     */
    val licenseStatus: String
        get() = if (licenseCode.isBlank()) "未绑定卡密" else "已绑定卡密"
}
