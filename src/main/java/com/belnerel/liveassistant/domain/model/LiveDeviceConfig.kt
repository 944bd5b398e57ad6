/*
 * Holds one live device's settings and runtime state as an immutable data class, and derives the
 * daily playback quota and whether directing may start. Usage flows from persistedUsedSeconds,
 * which drops counters stamped with another day, through effectiveUsedSeconds, which adds the
 * running session's time since local midnight, to remainingSeconds and remainingMinutes against
 * the summed limit of valid license keys. canStartDirector joins that quota with online, mute and
 * config checks. Each time-based method takes an optional now, so callers can evaluate them all
 * against one instant.
 */
package com.belnerel.liveassistant.domain.model

import java.util.Calendar
import java.util.Locale

/**
 * Maps a 0–100 volume to a 0–1 gain after clamping: 70 gives 0.7, 150 gives 1.0, and any volume
 * gives 0 when muted.
 */
fun normalizedPlaybackGain(volumePercent: Int, muted: Boolean): Float {
    if (muted) return 0f
    return volumePercent.coerceIn(0, 100) / 100f
}

/**
 * createdAt and updatedAt default to construction time, and copy() keeps the existing values
 * unless they are passed.
 */
data class LiveDeviceConfig(
    val id: String,
    val deviceName: String,
    val deviceType: String = "手机",
    val playbackDeviceType: LivePlaybackDeviceType = LivePlaybackDeviceType.ANDROID_APP,
    val terminalType: DeviceTerminalType = DeviceTerminalType.ANDROID_APP,
    val playbackCapabilities: DevicePlaybackCapabilities = DevicePlaybackCapabilities.AndroidApp,
    val hardwareMacAddress: String = "",
    val backendHardwareDeviceId: Int? = null,
    val hardwareDeviceId: String = "",
    val hardwareBindingStatus: String = "",
    val hardwareFirmwareVersion: String = "",
    val hardwareLastHeartbeatAt: Long = 0L,
    val hardwareWifiRssi: Int? = null,
    val hardwareAudioState: String = "IDLE",
    val hardwareBootId: String = "",
    val hardwareUptimeSeconds: Long = 0L,
    val hardwareLastCommandStatus: String = "",
    val hardwareLastError: String = "",
    val hardwareCacheState: String = "CACHE_EMPTY",
    val hardwareCachePhysicalCapacity: Long = 0L,
    val hardwareCacheProductCapacity: Long = 0L,
    val hardwareCacheUsedCapacity: Long = 0L,
    val hardwareCacheAvailableCapacity: Long = 0L,
    val hardwareCacheReadyCount: Int = 0,
    val hardwareCacheDownloadingCount: Int = 0,
    val hardwareCacheFailedCount: Int = 0,
    val hardwareCacheLastSyncAt: Long = 0L,
    val hardwareCacheConfigId: String = "",
    val hardwareCachePackageVersion: String = "",
    val activeLiveSessionId: String = "",
    val activePlaybackEndpoint: String = "",
    val currentAiServiceProvider: HardwareAiServiceProvider? = null,
    val desiredAiServiceProvider: HardwareAiServiceProvider? = null,
    val providerRestartRequired: Boolean = false,
    val providerConfiguredAt: Long = 0L,
    val providerActivatedAt: Long = 0L,
    val outputMode: String = "LOCAL_SPEAKER",
    val serverMode: String = "LOCAL_APP_PLAYBACK",
    val status: LiveDeviceStatus = LiveDeviceStatus.OFFLINE,
    val licenseKeys: List<LicenseKeyConfig> = emptyList(),
    val todayUsedMinutes: Int = 0,
    val usageDateKey: String = "",
    val todayUsedSeconds: Long = 0L,
    val activeSessionStartedAt: Long = 0L,
    val selectedConfigId: String = "",
    val selectedConfigName: String = "",
    val selectedPlatformName: String = "",
    val selectedRoomName: String = "",
    val lastSuccessfulConfigId: String = "",
    val lastSuccessfulConfigName: String = "",
    val lastSuccessfulPlatformName: String = "",
    val lastSuccessfulRoomName: String = "",
    val playbackState: LivePlaybackState = LivePlaybackState(),
    val volume: Int = 70,
    val preMuteVolume: Int = 70,
    val muted: Boolean = false,
    val enableAdminMessage: Boolean = true,
    val enableQueueMode: Boolean = true,
    val remark: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
) {
    // RUNNING counts as online, so a device that is directing still passes the online check in
    // canStartDirector.
    val isOnline: Boolean
        get() = status == LiveDeviceStatus.ONLINE || status == LiveDeviceStatus.RUNNING

    val isRunning: Boolean
        get() = status == LiveDeviceStatus.RUNNING

    val statusText: String
        get() = when (status) {
            LiveDeviceStatus.OFFLINE -> "离线"
            LiveDeviceStatus.ONLINE -> "在线"
            LiveDeviceStatus.RUNNING -> "导播中"
        }

    fun validLicenseKeys(now: Long = System.currentTimeMillis()): List<LicenseKeyConfig> {
        return licenseKeys.filter { it.isValid(now) }
    }

    // Adds the limits of every key valid at now: keys of 60 and 30 minutes give 90, and no valid
    // key gives 0.
    fun dailyLimitMinutes(now: Long = System.currentTimeMillis()): Int {
        return validLicenseKeys(now).sumOf { it.dailyLimitMinutes }
    }

    // Builds a yyyyMMdd key in the default time zone. Calendar months start at 0, hence the +1,
    // and Locale.US keeps the digits ASCII.
    fun currentUsageDateKey(now: Long = System.currentTimeMillis()): String {
        val calendar = Calendar.getInstance().apply { timeInMillis = now }
        return String.format(
            Locale.US,
            "%04d%02d%02d",
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH)
        )
    }

    private fun startOfLocalDayMillis(now: Long): Long {
        return Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }

    fun persistedUsedSeconds(now: Long = System.currentTimeMillis()): Long {
        // A blank key counts as today, so only counters stamped with a different day reset to 0.
        if (usageDateKey.isNotBlank() && usageDateKey != currentUsageDateKey(now)) {
            return 0L
        }
        // The older minute counter is converted to seconds and the larger value wins: 5 minutes
        // and 250 seconds give 300. Negative minutes count as 0.
        val legacySeconds = todayUsedMinutes.coerceAtLeast(0).toLong() * 60L
        return maxOf(todayUsedSeconds, legacySeconds)
    }

    fun effectiveUsedSeconds(now: Long = System.currentTimeMillis()): Long {
        val persisted = persistedUsedSeconds(now)
        if (!isRunning || activeSessionStartedAt <= 0L) return persisted
        // Only the part of the running session that falls on the current day counts
        val todayStartedAt = startOfLocalDayMillis(now)
        // A session started at 23:50 and read at 00:10 adds 600 seconds, not 1200. A start time
        // later than now adds 0 because of the clamp.
        val activeStartedAt = maxOf(activeSessionStartedAt, todayStartedAt)
        return persisted + ((now - activeStartedAt).coerceAtLeast(0L) / 1000L)
    }

    // A negative limit counts as 0, and the result never drops below 0, so use past the limit
    // reads as nothing left.
    fun remainingSeconds(now: Long = System.currentTimeMillis()): Long {
        val limitSeconds = dailyLimitMinutes(now).coerceAtLeast(0).toLong() * 60L
        return (limitSeconds - effectiveUsedSeconds(now)).coerceAtLeast(0L)
    }

    fun remainingMinutes(now: Long = System.currentTimeMillis()): Int {
        val seconds = remainingSeconds(now)
        if (seconds <= 0L) return 0
        // Rounds up, so 61 seconds show as 2 minutes and any leftover second shows as at least 1.
        return ((seconds + 59L) / 60L).toInt()
    }

    // All five must hold: online or running, not muted, a selected config, at least one valid key,
    // and quota left.
    fun canStartDirector(now: Long = System.currentTimeMillis()): Boolean {
        return isOnline && !muted && selectedConfigId.isNotBlank() && validLicenseKeys(now).isNotEmpty() && remainingSeconds(now) > 0L
    }

    val selectedConfigText: String
        get() = selectedConfigName.ifBlank { "未选择" }

    // Reports 0 while muted and leaves volume itself unchanged.
    val displayedVolume: Int
        get() = if (muted) 0 else volume
}
