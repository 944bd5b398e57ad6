package com.belnerel.liveassistant.data.local

import androidx.datastore.preferences.core.stringPreferencesKey
import com.belnerel.liveassistant.domain.model.DevicePlaybackCapabilities
import com.belnerel.liveassistant.domain.model.DeviceTerminalType
import com.belnerel.liveassistant.domain.model.HardwareAiServiceProvider
import com.belnerel.liveassistant.domain.model.LicenseKeyConfig
import com.belnerel.liveassistant.domain.model.LicenseKeyType
import com.belnerel.liveassistant.domain.model.LiveDeviceConfig
import com.belnerel.liveassistant.domain.model.LiveDeviceStatus
import com.belnerel.liveassistant.domain.model.LivePlaybackDeviceType
import com.belnerel.liveassistant.domain.model.LivePlaybackQueueItem
import com.belnerel.liveassistant.domain.model.LivePlaybackState
import com.belnerel.liveassistant.domain.model.LivePlaybackStatus
import org.json.JSONArray
import org.json.JSONObject

class LiveDeviceStore {

    /**
     * Parses the stored device array and never throws. Records that lack an id or deviceName are
     * dropped only after they are built, so the later filter is the one place that rule is
     * applied.
     */
    fun parseDevices(json: String): List<LiveDeviceConfig> {
        // A blank string would make JSONArray throw, so it returns the same empty list without
        // parsing.
        if (json.isBlank()) return emptyList()
        return try {
            val array = JSONArray(json)
            buildList {
                // Entries that are not JSON objects, such as nulls or strings, are skipped instead
                // of failing the whole list.
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    // Older records kept the bound config and room under these keys.
                    val legacyBoundConfigName = item.optString("bindConfigName")
                    val legacyRoomName = item.optString("roomName")
                    // These last-successful values also act as the final fallback for the assigned
                    // fields. The order is the current "selected" key, then the legacy key, then
                    // the last successful value.
                    val lastSuccessfulConfigId = item.optString("lastSuccessfulConfigId")
                    val lastSuccessfulConfigName = item.optString("lastSuccessfulConfigName")
                    val lastSuccessfulPlatformName = item.optString("lastSuccessfulPlatformName")
                    val lastSuccessfulRoomName = item.optString("lastSuccessfulRoomName")
                    // todayUsedSeconds falls back to the stored minutes times 60, so 5 minutes
                    // becomes 300 seconds and negative minutes become 0. volume is held to 0..100,
                    // while preMuteVolume is held to 1..100, so a stored 0 comes back as 1.
                    // offlineFallbackMode is read from the "serverMode" key. Nullable ints are set
                    // only when the key exists and is not JSON null. Missing timestamps become the
                    // parse time.
                    add(
                        LiveDeviceConfig(
                            id = item.optString("id"),
                            deviceName = item.optString("deviceName"),
                            hardwareModel = item.optString("deviceType", "手机"),
                            playbackDeviceType = toPlaybackDeviceType(item.optString("playbackDeviceType", "ANDROID_APP")),
                            terminalType = runCatching {
                                // valueOf throws for a missing or unknown name, including the
                                // empty string from optString. Such records fall through to the
                                // mapping from playbackDeviceType below.
                                DeviceTerminalType.valueOf(item.optString("terminalType"))
                            }.getOrElse {
                                // This reads the raw key with no default, so a record with neither
                                // key maps to ANDROID_APP.
                                when (item.optString("playbackDeviceType")) {
                                    "LEGACY_EXTERNAL_A" -> DeviceTerminalType.LEGACY_EXTERNAL_A
                                    "LEGACY_EXTERNAL_B" -> DeviceTerminalType.LEGACY_EXTERNAL_B
                                    else -> DeviceTerminalType.ANDROID_APP
                                }
                            },
                            playbackCapabilities = parsePlaybackCapabilities(item.optJSONObject("playbackCapabilities")),
                            hardwareMacAddress = item.optString("hardwareMacAddress"),
                            backendHardwareDeviceId = item
                                .takeIf { it.has("backendHardwareDeviceId") && !it.isNull("backendHardwareDeviceId") }
                                ?.optInt("backendHardwareDeviceId"),
                            hardwareDeviceId = item.optString("hardwareDeviceId"),
                            hardwareBindingStatus = item.optString("hardwareBindingStatus"),
                            hardwareFirmwareVersion = item.optString("hardwareFirmwareVersion"),
                            hardwareLastHeartbeatAt = item.optLong("hardwareLastHeartbeatAt", 0L),
                            hardwareWifiRssi = item
                                .takeIf { it.has("hardwareWifiRssi") && !it.isNull("hardwareWifiRssi") }
                                ?.optInt("hardwareWifiRssi"),
                            hardwareAudioState = item.optString("hardwareAudioState", "IDLE"),
                            hardwareBootId = item.optString("hardwareBootId"),
                            hardwareUptimeSeconds = item.optLong("hardwareUptimeSeconds", 0L),
                            hardwareLastCommandStatus = item.optString("hardwareLastCommandStatus"),
                            hardwareLastError = item.optString("hardwareLastError"),
                            hardwareCacheState = item.optString("hardwareCacheState", "CACHE_EMPTY"),
                            hardwareCachePhysicalCapacity = item.optLong("hardwareCachePhysicalCapacity", 0L),
                            hardwareCacheProductCapacity = item.optLong("hardwareCacheProductCapacity", 0L),
                            hardwareCacheUsedCapacity = item.optLong("hardwareCacheUsedCapacity", 0L),
                            hardwareCacheAvailableCapacity = item.optLong("hardwareCacheAvailableCapacity", 0L),
                            hardwareCacheReadyCount = item.optInt("hardwareCacheReadyCount", 0),
                            hardwareCacheDownloadingCount = item.optInt("hardwareCacheDownloadingCount", 0),
                            hardwareCacheFailedCount = item.optInt("hardwareCacheFailedCount", 0),
                            hardwareCacheLastSyncAt = item.optLong("hardwareCacheLastSyncAt", 0L),
                            hardwareCacheConfigId = item.optString("hardwareCacheConfigId"),
                            hardwareCachePackageVersion = item.optString("hardwareCachePackageVersion"),
                            activeLiveSessionId = item.optString("activeLiveSessionId"),
                            activePlaybackEndpoint = item.optString("activePlaybackEndpoint"),
                            currentAiServiceProvider = item.optString("currentAiServiceProvider")
                                .takeIf(String::isNotBlank)
                                ?.let(::toHardwareAiServiceProviderOrNull),
                            desiredAiServiceProvider = item.optString("desiredAiServiceProvider")
                                .takeIf(String::isNotBlank)
                                ?.let(::toHardwareAiServiceProviderOrNull),
                            providerRestartRequired = item.optBoolean("providerRestartRequired", false),
                            providerConfiguredAt = item.optLong("providerConfiguredAt", 0L),
                            providerActivatedAt = item.optLong("providerActivatedAt", 0L),
                            outputMode = item.optString("outputMode", "LOCAL_SPEAKER"),
                            offlineFallbackMode = item.optString("serverMode", "LOCAL_APP_PLAYBACK"),
                            status = toLiveDeviceStatus(item.optString("status", "OFFLINE")),
                            licenseKeys = parseLicenseKeys(item.optJSONArray("licenseKeys")),
                            todayUsedMinutes = item.optInt("todayUsedMinutes", 0),
                            usageDateKey = item.optString("usageDateKey"),
                            todayUsedSeconds = item.optLong(
                                "todayUsedSeconds",
                                item.optInt("todayUsedMinutes", 0).coerceAtLeast(0) * 60L
                            ),
                            activeSessionStartedAt = item.optLong("activeSessionStartedAt", 0L),
                            assignedConfigName = item.optString("selectedConfigName")
                                .ifBlank { legacyBoundConfigName }
                                .ifBlank { lastSuccessfulConfigName },
                            assignedPlatformName = item.optString("selectedPlatformName")
                                .ifBlank { lastSuccessfulPlatformName },
                            assignedConfigId = item.optString("selectedConfigId").ifBlank { lastSuccessfulConfigId },
                            assignedRoomId = item.optString("selectedRoomName")
                                .ifBlank { legacyRoomName }
                                .ifBlank { lastSuccessfulRoomName },
                            lastSuccessfulConfigId = lastSuccessfulConfigId,
                            lastSuccessfulConfigName = lastSuccessfulConfigName,
                            lastSuccessfulPlatformName = lastSuccessfulPlatformName,
                            lastSuccessfulRoomId = lastSuccessfulRoomName,
                            playbackState = parsePlaybackState(item.optJSONObject("playbackState")),
                            volume = item.optInt("volume", 70).coerceIn(0, 100),
                            preMuteVolume = item.optInt("preMuteVolume", item.optInt("volume", 70)).coerceIn(1, 100),
                            muted = item.optBoolean("muted", false),
                            enableAdminMessage = item.optBoolean("enableAdminMessage", true),
                            enableQueueMode = item.optBoolean("enableQueueMode", true),
                            remark = item.optString("remark"),
                            createdAt = item.optLong("createdAt", System.currentTimeMillis()),
                            updatedAt = item.optLong("updatedAt", System.currentTimeMillis())
                        )
                    )
                }
            }.filter { it.id.isNotBlank() && it.deviceName.isNotBlank() }
        } catch (e: Exception) {
            // Any exception, such as malformed JSON, discards every record, not just the bad one.
            emptyList()
        }
    }

    private fun parsePlaybackCapabilities(obj: JSONObject?): DevicePlaybackCapabilities {
        // A missing object gives the androidApp preset. A present object uses the per-key defaults
        // below for any field it lacks.
        if (obj == null) return DevicePlaybackCapabilities.androidApp
        return DevicePlaybackCapabilities(
            supportsLocalFile = obj.optBoolean("supportsLocalFile", true),
            supportsRemoteAudioUrl = obj.optBoolean("supportsRemoteAudioUrl", false),
            supportsAudioAsset = obj.optBoolean("supportsAudioAsset", false),
            supportsPlaybackAck = obj.optBoolean("supportsPlaybackAck", true),
            supportsInterrupt = obj.optBoolean("supportsInterrupt", true),
            supportsVolumeControl = obj.optBoolean("supportsVolumeControl", true),
            supportsMute = obj.optBoolean("supportsMute", true),
            supportsOfflineQueue = obj.optBoolean("supportsOfflineQueue", false),
            supportsContentHashVerification = obj.optBoolean("supportsContentHashVerification", true)
        )
    }

    private fun parseLicenseKeys(array: JSONArray?): List<LicenseKeyConfig> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val keyCode = item.optString("keyCode")
                // License entries without a keyCode are dropped.
                if (keyCode.isBlank()) continue
                // A missing id is replaced by one built from the current time and the index. It is
                // unique within one parse but differs between parses. A missing activatedAt also
                // becomes the parse time, and dailyLimitMinutes defaults to 240.
                add(
                    LicenseKeyConfig(
                        id = item.optString("id").ifBlank { "license_${System.currentTimeMillis()}_$index" },
                        keyCode = keyCode,
                        keyType = toLicenseKeyType(item.optString("keyType", LicenseKeyType.NORMAL.name)),
                        dailyLimitMinutes = item.optInt("dailyLimitMinutes", 240),
                        validFrom = item.optLong("validFrom", 0L),
                        validUntil = item.optLong("validUntil", 0L),
                        frozen = item.optBoolean("frozen", false),
                        activatedAt = item.optLong("activatedAt", System.currentTimeMillis()),
                        remark = item.optString("remark")
                    )
                )
            }
        }
    }

    private fun parsePlaybackState(obj: JSONObject?): LivePlaybackState {
        // A missing object gives the default state, not an error.
        if (obj == null) return LivePlaybackState()
        // currentSourceLineNumber is null when the key is absent or the value is not positive.
        // optInt returns 0 for a non-numeric value, so that value also becomes null.
        return LivePlaybackState(
            status = toPlaybackStatus(obj.optString("status", LivePlaybackStatus.IDLE.name)),
            currentModuleName = obj.optString("currentModuleName"),
            currentText = obj.optString("currentText"),
            currentSourcePackName = obj.optString("currentSourcePackName"),
            currentSourceLineNumber = obj.takeIf { it.has("currentSourceLineNumber") }
                ?.optInt("currentSourceLineNumber")
                ?.takeIf { it > 0 },
            currentSceneType = obj.optString("currentSceneType", "COLD_SCENE"),
            currentAudioPath = obj.optString("currentAudioPath"),
            currentAudioUrl = obj.optString("currentAudioUrl"),
            currentResolvedAudioUrl = obj.optString("currentResolvedAudioUrl"),
            progressSeconds = obj.optInt("progressSeconds", 0),
            durationSeconds = obj.optInt("durationSeconds", 0),
            nextText = obj.optString("nextText"),
            queue = parsePlaybackQueue(obj.optJSONArray("queue")),
            history = parsePlaybackQueue(obj.optJSONArray("history")),
            updatedAt = obj.optLong("updatedAt", System.currentTimeMillis())
        )
    }

    /**
     * Used for both queue and history. Non-object entries are skipped.
     */
    private fun parsePlaybackQueue(array: JSONArray?): List<LivePlaybackQueueItem> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // As with license keys, a missing id is generated from the parse time and the
                // index, so it changes on every parse. sourceLineNumber becomes null unless it is
                // a positive number.
                add(
                    LivePlaybackQueueItem(
                        id = item.optString("id").ifBlank { "queue_${System.currentTimeMillis()}_$index" },
                        moduleName = item.optString("moduleName"),
                        text = item.optString("text"),
                        sourcePackName = item.optString("sourcePackName"),
                        sourceLineNumber = item.takeIf { it.has("sourceLineNumber") }
                            ?.optInt("sourceLineNumber")
                            ?.takeIf { it > 0 },
                        sceneType = item.optString("sceneType", "COLD_SCENE"),
                        audioPath = item.optString("audioPath"),
                        audioUrl = item.optString("audioUrl"),
                        resolvedAudioUrl = item.optString("resolvedAudioUrl"),
                        durationSeconds = item.optInt("durationSeconds", 0)
                    )
                )
            }
        }
    }

    /**
     * Unknown or empty names fall back to OFFLINE.
     */
    private fun toLiveDeviceStatus(value: String): LiveDeviceStatus {
        return try {
            LiveDeviceStatus.valueOf(value)
        } catch (e: Exception) {
            LiveDeviceStatus.OFFLINE
        }
    }

    /**
     * Unknown or empty names fall back to ANDROID_APP.
     */
    private fun toPlaybackDeviceType(value: String): LivePlaybackDeviceType {
        return try {
            LivePlaybackDeviceType.valueOf(value)
        } catch (e: Exception) {
            LivePlaybackDeviceType.ANDROID_APP
        }
    }

    /**
     * Unknown or empty names fall back to NORMAL.
     */
    private fun toLicenseKeyType(value: String): LicenseKeyType {
        return try {
            LicenseKeyType.valueOf(value)
        } catch (e: Exception) {
            LicenseKeyType.NORMAL
        }
    }

    /**
     * Unknown or empty names fall back to IDLE.
     */
    private fun toPlaybackStatus(value: String): LivePlaybackStatus {
        return try {
            LivePlaybackStatus.valueOf(value)
        } catch (e: Exception) {
            LivePlaybackStatus.IDLE
        }
    }

    /**
     * Returns null instead of a default. Callers filter blank strings first, so null here means a
     * name that no enum constant matches.
     */
    private fun toHardwareAiServiceProviderOrNull(value: String): HardwareAiServiceProvider? {
        return runCatching { HardwareAiServiceProvider.valueOf(value) }.getOrNull()
    }

    /**
     * The string is the name stored in DataStore. Changing it would stop existing saved devices
     * from being found.
     */
    private object Keys {
        val DEVICES_JSON = stringPreferencesKey("live_devices_json")
    }

    private companion object
}
