package com.belnerel.liveassistant.data.local

import android.content.Context
import com.belnerel.liveassistant.data.remote.FormalDirectorSyncRepository
import com.belnerel.liveassistant.data.remote.FormalServerAudioCacheManifest
import com.belnerel.liveassistant.data.remote.FormalServerAudioCacheRepository
import com.belnerel.liveassistant.data.remote.dto.FormalServerSyncState
import com.belnerel.liveassistant.domain.model.DevicePlaybackCapabilities
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsPlayMode
import com.belnerel.liveassistant.domain.model.FormalAudioManifestAssetStatus
import com.belnerel.liveassistant.domain.model.LicenseKeyConfig
import com.belnerel.liveassistant.domain.model.LiveDeviceConfig
import com.belnerel.liveassistant.domain.model.LivePlaybackDeviceType
import com.belnerel.liveassistant.domain.model.LivePlaybackQueueItem
import com.belnerel.liveassistant.domain.model.LivePlaybackState
import com.belnerel.liveassistant.ui.live.LiveAudioFileCache
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

class LiveDeviceStore(
    private val context: Context,
    private val catalogStore: DirectorConfigCatalogStore
) {
    // Uses the formal server audio cache when the config is synced to the formal server,
    // otherwise falls back to the locally stored formal audio pack.
    private suspend fun buildPlayableColdQueue(
        deviceConfig: DirectorConfig,
        selectedVoiceId: String
    ): List<LivePlaybackQueueItem> {
        // A missing sync record, or any state other than FORMAL_SERVER, uses the local formal
        // audio pack branch.
        val syncRecord = FormalDirectorSyncRepository(context.applicationContext).record(deviceConfig.id)
        val coldQueue = if (syncRecord?.state == FormalServerSyncState.FORMAL_SERVER) {
            val cache = FormalServerAudioCacheRepository(context.applicationContext).manifest(deviceConfig.id)
            // An incomplete server cache gives an empty queue rather than a partial one, and it
            // does not fall back to the local audio pack, because the config is already synced to
            // the formal server.
            if (!FormalServerAudioCacheRepository.isComplete(cache, deviceConfig.id)) {
                return emptyList()
            }
            orEmptyEntries(cache).asSequence()
                .filter {
                    // This branch filters only by module type and a ready local file. The selected
                    // voice is not checked here; it only narrows the local pack branch.
                    it.moduleType == "COLD" && LiveAudioFileCache.isReadyLocalAudioFile(it.localFilePath)
                }
                .sortedBy { it.coldSceneIndex ?: it.playSequence }
                .mapIndexed { index, entry ->
                    LivePlaybackQueueItem(
                        id = entry.scriptItemId,
                        moduleName = "冷场设置",
                        text = entry.text,
                        sourcePackName = "正式服务器冷场话术包",
                        sourceLineNumber = index + 1,
                        sceneType = "COLD_SCENE",
                        audioPath = entry.localFilePath,
                        durationSeconds = 0
                    )
                }
                .toList()
        } else {
            // With no current manifest for this config there is nothing to play, so the queue is
            // empty.
            val manifest = FormalAudioPackRepository(context.applicationContext).current(deviceConfig.id)
                ?: return emptyList()
            manifest.assets.asSequence()
                .filter {
                    // Only VERIFIED assets for the selected voice that belong to the cold_scene
                    // module and already have a ready local file are queued. Any other asset is
                    // dropped, not downloaded.
                    it.status == FormalAudioManifestAssetStatus.VERIFIED &&
                        it.speakerId == selectedVoiceId &&
                        "cold_scene" in it.moduleKeys &&
                        LiveAudioFileCache.isReadyLocalAudioFile(it.localFilePath)
                }
                .sortedBy { it.coldSceneIndex ?: it.playSequence }
                .mapIndexed { index, asset ->
                    LivePlaybackQueueItem(
                        id = asset.speechItemId,
                        moduleName = "冷场设置",
                        text = asset.text,
                        sourcePackName = "正式冷场话术包",
                        sourceLineNumber = index + 1,
                        sceneType = "COLD_SCENE",
                        audioPath = asset.localFilePath,
                        audioUrl = asset.audioUrl,
                        resolvedAudioUrl = asset.audioUrl,
                        durationSeconds = 0
                    )
                }
                .toList()
        }
        return coldQueue
    }

    /**
     * A null manifest counts as having no entries.
     */
    private fun orEmptyEntries(cache: FormalServerAudioCacheManifest?) = cache?.entries ?: emptyList()

    private fun orderColdQueue(
        coldQueue: List<LivePlaybackQueueItem>,
        playMode: DirectorTtsPlayMode,
        lastCommentText: String?
    ): List<LivePlaybackQueueItem> {
        val orderedQueue = orderColdQueueItems(coldQueue, playMode, lastCommentText)
        return orderedQueue
    }

    /**
     * first() takes the catalog's current snapshot and suspends until the flow emits. A record
     * with this id in any lifecycle other than ACTIVE gives null.
     */
    private suspend fun activeCatalogConfig(configId: String): DirectorConfig? {
        val catalog = catalogStore.catalogFlow.first()
        val config = catalog.records
            .firstOrNull { it.configId == configId && it.lifecycle == DirectorConfigLifecycle.ACTIVE }
            ?.config
        return config
    }

    /**
     * Only ANDROID_APP devices play on this phone. Every other playback device type is treated as
     * remote.
     */
    private fun supportsLocalAndroidPlayback(deviceConfig: LiveDeviceConfig): Boolean {
        val supports = deviceConfig.playbackDeviceType == LivePlaybackDeviceType.ANDROID_APP
        return supports
    }

    /**
     * These key names and enum names form the stored device JSON, so renaming a key or an enum
     * constant changes what is persisted. Passing a null value to JSONObject.put removes the key
     * instead of writing null, so absent keys stand for null fields.
     */
    private fun toJsonText(devices: List<LiveDeviceConfig>): String {
        val root = JSONArray()
        devices.forEach { device ->
            root.put(
                JSONObject()
                    .put("id", device.id)
                    .put("deviceName", device.deviceName)
                    .put("deviceType", device.deviceType)
                    .put("playbackDeviceType", device.playbackDeviceType.name)
                    .put("terminalType", device.terminalType.name)
                    .put("playbackCapabilities", device.playbackCapabilities.toJsonObject())
                    .put("hardwareMacAddress", device.hardwareMacAddress)
                    .put("backendHardwareDeviceId", device.backendHardwareDeviceId)
                    .put("hardwareDeviceId", device.hardwareDeviceId)
                    .put("hardwareBindingStatus", device.hardwareBindingStatus)
                    .put("hardwareFirmwareVersion", device.hardwareFirmwareVersion)
                    .put("hardwareLastHeartbeatAt", device.hardwareLastHeartbeatAt)
                    .put("hardwareWifiRssi", device.hardwareWifiRssi)
                    .put("hardwareAudioState", device.hardwareAudioState)
                    .put("hardwareBootId", device.hardwareBootId)
                    .put("hardwareUptimeSeconds", device.hardwareUptimeSeconds)
                    .put("hardwareLastCommandStatus", device.hardwareLastCommandStatus)
                    .put("hardwareLastError", device.hardwareLastError)
                    .put("hardwareCacheState", device.hardwareCacheState)
                    .put("hardwareCachePhysicalCapacity", device.hardwareCachePhysicalCapacity)
                    .put("hardwareCacheProductCapacity", device.hardwareCacheProductCapacity)
                    .put("hardwareCacheUsedCapacity", device.hardwareCacheUsedCapacity)
                    .put("hardwareCacheAvailableCapacity", device.hardwareCacheAvailableCapacity)
                    .put("hardwareCacheReadyCount", device.hardwareCacheReadyCount)
                    .put("hardwareCacheDownloadingCount", device.hardwareCacheDownloadingCount)
                    .put("hardwareCacheFailedCount", device.hardwareCacheFailedCount)
                    .put("hardwareCacheLastSyncAt", device.hardwareCacheLastSyncAt)
                    .put("hardwareCacheConfigId", device.hardwareCacheConfigId)
                    .put("hardwareCachePackageVersion", device.hardwareCachePackageVersion)
                    .put("activeLiveSessionId", device.activeLiveSessionId)
                    .put("activePlaybackEndpoint", device.activePlaybackEndpoint)
                    .put("currentAiServiceProvider", device.currentAiServiceProvider?.name)
                    .put("desiredAiServiceProvider", device.desiredAiServiceProvider?.name)
                    .put("providerRestartRequired", device.providerRestartRequired)
                    .put("providerConfiguredAt", device.providerConfiguredAt)
                    .put("providerActivatedAt", device.providerActivatedAt)
                    .put("outputMode", device.outputMode)
                    .put("serverMode", device.serverMode)
                    .put("status", device.status.name)
                    .put("todayUsedMinutes", device.todayUsedMinutes)
                    .put("usageDateKey", device.usageDateKey)
                    .put("todayUsedSeconds", device.todayUsedSeconds)
                    .put("activeSessionStartedAt", device.activeSessionStartedAt)
                    .put("selectedConfigId", device.selectedConfigId)
                    .put("selectedConfigName", device.selectedConfigName)
                    .put("selectedPlatformName", device.selectedPlatformName)
                    .put("selectedRoomName", device.selectedRoomName)
                    .put("lastSuccessfulConfigId", device.lastSuccessfulConfigId)
                    .put("lastSuccessfulConfigName", device.lastSuccessfulConfigName)
                    .put("lastSuccessfulPlatformName", device.lastSuccessfulPlatformName)
                    .put("lastSuccessfulRoomName", device.lastSuccessfulRoomName)
                    .put("playbackState", device.playbackState.toJsonObject())
                    .put("volume", device.volume)
                    .put("preMuteVolume", device.preMuteVolume)
                    .put("muted", device.muted)
                    .put("enableAdminMessage", device.enableAdminMessage)
                    .put("enableQueueMode", device.enableQueueMode)
                    .put("remark", device.remark)
                    .put("createdAt", device.createdAt)
                    .put("updatedAt", device.updatedAt)
                    .put("licenseKeys", JSONArray().apply { device.licenseKeys.forEach { put(it.toJsonObject()) } })
            )
        }
        val text = root.toString()
        return text
    }

    /**
     * keyType is stored by enum name. Renaming a constant changes the stored value, and a null
     * field drops its key.
     */
    private fun LicenseKeyConfig.toJsonObject(): JSONObject {
        val json = JSONObject()
            .put("id", id)
            .put("keyCode", keyCode)
            .put("keyType", keyType.name)
            .put("dailyLimitMinutes", dailyLimitMinutes)
            .put("validFrom", validFrom)
            .put("validUntil", validUntil)
            .put("frozen", frozen)
            .put("activatedAt", activatedAt)
            .put("remark", remark)
        return json
    }

    private fun DevicePlaybackCapabilities.toJsonObject(): JSONObject {
        val json = JSONObject()
            .put("supportsLocalFile", supportsLocalFile)
            .put("supportsRemoteAudioUrl", supportsRemoteAudioUrl)
            .put("supportsAudioAsset", supportsAudioAsset)
            .put("supportsPlaybackAck", supportsPlaybackAck)
            .put("supportsInterrupt", supportsInterrupt)
            .put("supportsVolumeControl", supportsVolumeControl)
            .put("supportsMute", supportsMute)
            .put("supportsOfflineQueue", supportsOfflineQueue)
            .put("supportsContentHashVerification", supportsContentHashVerification)
        return json
    }

    /**
     * Queue and history are nested as arrays in list order, so the restored state keeps the
     * playback order.
     */
    private fun LivePlaybackState.toJsonObject(): JSONObject {
        val json = JSONObject()
            .put("status", status.name)
            .put("currentModuleName", currentModuleName)
            .put("currentText", currentText)
            .put("currentSourcePackName", currentSourcePackName)
            .put("currentSourceLineNumber", currentSourceLineNumber)
            .put("currentSceneType", currentSceneType)
            .put("currentAudioPath", currentAudioPath)
            .put("currentAudioUrl", currentAudioUrl)
            .put("currentResolvedAudioUrl", currentResolvedAudioUrl)
            .put("progressSeconds", progressSeconds)
            .put("durationSeconds", durationSeconds)
            .put("nextText", nextText)
            .put("updatedAt", updatedAt)
            .put("queue", queue.toJsonArray())
            .put("history", history.toJsonArray())
        return json
    }

    /**
     * Items keep list order, and sourceLineNumber is written as given rather than recomputed.
     */
    private fun List<LivePlaybackQueueItem>.toJsonArray(): JSONArray {
        val array = JSONArray()
        forEach { item ->
            array.put(
                JSONObject()
                    .put("id", item.id)
                    .put("moduleName", item.moduleName)
                    .put("text", item.text)
                    .put("sourcePackName", item.sourcePackName)
                    .put("sourceLineNumber", item.sourceLineNumber)
                    .put("sceneType", item.sceneType)
                    .put("audioPath", item.audioPath)
                    .put("audioUrl", item.audioUrl)
                    .put("resolvedAudioUrl", item.resolvedAudioUrl)
                    .put("durationSeconds", item.durationSeconds)
            )
        }
        return array
    }

}
