/*
 * Runs a one-shot readiness check before a live session and reports which checks passed and why
 * the others failed. It takes one snapshot of several local stores with first(), calls the backend
 * for health and entitlement, and checks audio readiness either from a server-synced download
 * manifest or from a locally generated audio pack. Finally it checks that no other local player is
 * in use. Each check ends up either in the passed set or in the reasons map, never in both, and
 * both are returned together.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.FormalDirectorSyncRepository
import com.belnerel.liveassistant.data.remote.FormalServerAudioCacheRepository
import com.belnerel.liveassistant.data.remote.dto.FormalServerSyncState
import com.belnerel.liveassistant.domain.audio.FormalAudioBatchContract
import com.belnerel.liveassistant.domain.model.FormalAudioManifestAssetStatus
import com.belnerel.liveassistant.domain.model.FormalAudioPackStatus
import com.belnerel.liveassistant.ui.live.LiveAudioFileCache
import com.belnerel.liveassistant.ui.live.LiveAudioPlaybackCoordinator
import kotlinx.coroutines.flow.first

class OperationalPreflightRepository(
    context: Context,
    private val client: BossBackendClient = BossBackendClient(),
) {
    /**
     * Every store and repository in check is built from this application context on each call.
     */
    private val app = context.applicationContext

    /**
     * The linked set and map keep the checks in the order they are evaluated below.
     */
    suspend fun check(deviceId: String, configId: String): OperationalPreflightResult {
        val settings = BossBackendSettingsStore(app).settingsFlow.first()
        val catalog = DirectorConfigCatalogStore(app).catalogFlow.first()
        val devices = LiveDeviceStore(app).devicesFlow.first()
        val device = devices.firstOrNull { it.id == deviceId }
        val basic = DirectorBasicSettingsStore(app).settingsFlow.first().firstOrNull { it.configId == configId }
        // Only packs whose lifecycle enum name is exactly "ACTIVE" count, and their items feed the
        // expected audio groups.
        val packs = SpeechPackStore(app).packsFlow.first().filter { it.configId == configId && it.lifecycle.name == "ACTIVE" }
        val activeItems = packs.flatMap { it.items }
        val passed = linkedSetOf<OperationalPreflightCheck>()
        val reasons = linkedMapOf<OperationalPreflightCheck, String>()

        if (settings.baseUrl.isBlank()) {
            reasons[OperationalPreflightCheck.HEALTH] = "后端连接失败，请检查服务地址"
        } else {
            // A failed health call gives the same message as a blank address.
            client.health(settings.baseUrl).onSuccess { passed.add(OperationalPreflightCheck.HEALTH) }
                .onFailure { reasons[OperationalPreflightCheck.HEALTH] = "后端连接失败，请检查服务地址" }
        }
        if (settings.token.isBlank()) {
            reasons[OperationalPreflightCheck.LOGIN] = "请先登录"
        } else {
            passed.add(OperationalPreflightCheck.LOGIN)
        }
        if (!settings.deviceBound) {
            reasons[OperationalPreflightCheck.DEVICE_BINDING] = "请先绑定当前设备"
        } else {
            passed.add(OperationalPreflightCheck.DEVICE_BINDING)
        }

        // The entitlement query is skipped without an address or token, and a failed query yields
        // null. Both cases fall into the "not active" branch.
        val entitlement = if (settings.baseUrl.isBlank() || settings.token.isBlank()) {
            null
        } else {
            client.queryEntitlement(settings.baseUrl, settings.token).getOrNull()
        }
        if (entitlement?.serviceActive == true) {
            passed.add(OperationalPreflightCheck.ENTITLEMENT)
        } else {
            reasons[OperationalPreflightCheck.ENTITLEMENT] = "权益未激活或已失效"
        }

        // An unknown device ID counts the same as zero remaining minutes.
        if (device != null && device.remainingMinutes() > 0) {
            passed.add(OperationalPreflightCheck.REMAINING_TIME)
        } else {
            reasons[OperationalPreflightCheck.REMAINING_TIME] = "设备没有可用时长"
        }

        // Both the catalog's current config and the device's selected config must equal configId.
        // A null device always fails here.
        if (catalog.currentConfigId != configId || device?.selectedConfigId != configId) {
            reasons[OperationalPreflightCheck.CONFIG] = "请让当前设备明确选择当前配置"
        } else {
            passed.add(OperationalPreflightCheck.CONFIG)
        }
        val configRecord = catalog.records.firstOrNull { it.configId == configId }
        // This runs after the selection check and overrides it. A missing or non-active record
        // replaces any reason and removes CONFIG from passed, even if the selection matched.
        if (configRecord?.lifecycle != DirectorConfigLifecycle.ACTIVE) {
            reasons[OperationalPreflightCheck.CONFIG] = "当前导播配置已失效或不存在，请创建新配置"
            passed.remove(OperationalPreflightCheck.CONFIG)
        }

        val speakerId = basic?.voiceId.orEmpty()
        if (speakerId.isBlank()) {
            reasons[OperationalPreflightCheck.VOICE] = "请先选择有效音色"
        } else {
            passed.add(OperationalPreflightCheck.VOICE)
        }

        // Configs synced to the server depend only on the downloaded manifest. All others depend
        // on the local pack.
        val serverRecord = FormalDirectorSyncRepository(app).record(configId)
        if (serverRecord?.state == FormalServerSyncState.FORMAL_SERVER) {
            val manifest = FormalServerAudioCacheRepository(app).manifest(configId)
            if (FormalServerAudioCacheRepository.isComplete(manifest, configId)) {
                passed.add(OperationalPreflightCheck.AUDIO)
            } else {
                // A missing manifest is reported as 0/0.
                val verified = manifest?.verifiedCount ?: 0
                val expected = manifest?.expectedCount ?: 0
                reasons[OperationalPreflightCheck.AUDIO] = "正式固定音频尚未完整下载到手机，当前仅完成 $verified/$expected 条"
            }
        } else {
            val pack = FormalAudioPackRepository(app).reconcile(configId)
            // Missing voice speed, volume and pitch default to "1.0", and the provider is fixed.
            // The group count is the target the pack must meet.
            val expectedGroups = FormalAudioBatchContract.uniqueAssetGroups(
                activeItems,
                configId,
                speakerId,
                basic?.voiceSpeed ?: "1.0",
                basic?.voiceVolume ?: "1.0",
                basic?.voicePitch ?: "1.0",
                "alibaba_qwen",
            )
            // Every condition must hold. For example, if there are 12 expected groups and the pack
            // has 11 verified, it fails and reports 11/12. A pack with no assets passes the all()
            // check, so the count checks carry that case.
            val audioReady = pack != null &&
                pack.configId == configId &&
                pack.packStatus == FormalAudioPackStatus.COMPLETE &&
                pack.expectedUniqueCount == expectedGroups.size &&
                pack.verifiedUniqueCount == expectedGroups.size &&
                pack.failedCount == 0 &&
                pack.pendingCount == 0 &&
                pack.currentSpeakerId == speakerId &&
                pack.assets.all {
                    it.status == FormalAudioManifestAssetStatus.VERIFIED &&
                        it.moduleKeys.isNotEmpty() &&
                        LiveAudioFileCache.isReadyLocalAudioFile(it.localFilePath)
                }
            if (audioReady) {
                passed.add(OperationalPreflightCheck.AUDIO)
            } else {
                val verified = pack?.verifiedUniqueCount ?: 0
                reasons[OperationalPreflightCheck.AUDIO] = "正式音频包尚未完整生成，当前仅完成 $verified/${expectedGroups.size} 条已验证音频"
            }
        }

        // Only other devices count here. This device may itself be running.
        val duplicateAndroidRunning = devices.any {
            it.id != deviceId && it.isRunning && it.playbackDeviceType.name == "ANDROID_APP"
        }
        if (duplicateAndroidRunning) {
            reasons[OperationalPreflightCheck.LOCAL_PLAYER] = "另一台本地播放设备正在使用播放器"
        } else if (LiveAudioPlaybackCoordinator.snapshot().hasActiveRequest) {
            reasons[OperationalPreflightCheck.LOCAL_PLAYER] = "另一台本地播放设备正在使用播放器"
        } else {
            passed.add(OperationalPreflightCheck.LOCAL_PLAYER)
        }

        return OperationalPreflightResult(passed, reasons)
    }
}
