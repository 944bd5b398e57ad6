/*
 * Keeps one formal-audio manifest per config, describing the audio assets for the newest active
 * speech pack and the current voice settings. `reconcile` reads the speech packs, basic settings,
 * TTS module bindings, TTS tasks and any earlier manifest once each. For every unique asset group
 * it picks a local file, moves that file into the canonical cache location and works out the
 * asset's status and timestamps. It then upserts the manifest, and only after that does it
 * retarget tasks to the canonical files and delete duplicate files nothing still uses. The status
 * helpers reload the stored manifest and upsert a copy with a new pack status, and they can also
 * transform its assets.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import com.belnerel.liveassistant.domain.audio.FormalAudioBatchContract
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.FormalAudioAssetManifestItem
import com.belnerel.liveassistant.domain.model.FormalAudioManifestAssetStatus
import com.belnerel.liveassistant.domain.model.FormalAudioPackManifest
import com.belnerel.liveassistant.domain.model.FormalAudioPackStatus
import com.belnerel.liveassistant.domain.model.SpeechPack
import com.belnerel.liveassistant.domain.model.SpeechPackLifecycle
import com.belnerel.liveassistant.domain.model.TtsAudioTask
import com.belnerel.liveassistant.ui.live.LiveAudioFileCache
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.first

class FormalAudioPackRepository(context: Context) {
    /**
     * Every store and the file cache receive the application context, so holding this repository
     * never keeps a shorter-lived context alive.
     */
    private val app = context.applicationContext
    private val manifests = FormalAudioPackManifestStore(app)
    private val speechPacks = SpeechPackStore(app)
    private val modules = DirectorTtsModuleStore(app)
    private val basic = DirectorBasicSettingsStore(app)
    private val tasks = TtsAudioTaskStore(app)

    /** Returns the stored manifest for [configId], if any. */
    suspend fun current(configId: String): FormalAudioPackManifest? =
        manifests.manifestsFlow.first().firstOrNull { it.configId == configId }

    /**
     * Rebuilds the manifest of the newest active speech pack for [configId] from the
     * previous manifest and the existing TTS tasks, promoting reusable audio files to
     * their canonical location and retargeting tasks that pointed at duplicates.
     */
    suspend fun reconcile(configId: String): FormalAudioPackManifest? {
        // Each early return exits before any store is written, so an unusable config leaves the
        // stored manifest and tasks untouched.
        if (configId.isBlank()) return null
        // When several active packs share a config, the one with the largest `updatedAt` wins.
        val pack = speechPacks.packsFlow.first()
            .filter { it.configId == configId && it.lifecycle == SpeechPackLifecycle.ACTIVE }
            .maxByOrNull { it.updatedAt }
            ?: return null
        val basics = basic.settingsFlow.first().firstOrNull { it.configId == configId } ?: return null
        if (basics.voiceId.isBlank()) return null
        val old = current(configId)
        val allTasks = tasks.tasksFlow.first()
        val allModules = modules.modulesFlow(configId).first()
        // Maps each speech item id to the keys of the modules bound to it within this pack; the
        // map is used to fill `moduleKeys` on each asset.
        val itemModules = moduleKeysBySpeechItem(allModules, pack)
        val voiceVersion = FormalAudioBatchContract.voiceVersion(
            "alibaba_qwen", basics.voiceId, basics.voiceSpeed, basics.voiceVolume, basics.voicePitch,
        )
        val packVersion = FormalAudioBatchContract.speechPackVersion(pack)
        val now = System.currentTimeMillis()
        // Both maps are filled while the assets are mapped and used only after the manifest is
        // saved. One maps a task id to a canonical path; the other maps a task's old file path to
        // the canonical path that replaces it.
        val canonicalResolution = mutableMapOf<String, String>()
        val duplicateFilePaths = mutableMapOf<String, String>()
        val mapped = FormalAudioBatchContract.uniqueAssetGroups(
            pack.items,
            configId,
            basics.voiceId,
            basics.voiceSpeed,
            basics.voiceVolume,
            basics.voicePitch,
            "alibaba_qwen",
        ).map { group ->
            val canonical = group.canonicalItem
            val previousAsset = old?.assets?.firstOrNull { it.speechItemId == canonical.id }
            val groupItemIds = group.items.map { it.id }
            // Picks the newest task for any item in the group that still matches this config,
            // voice and provider.
            val currentTask = allTasks
                .filter {
                    it.configId == configId &&
                        groupItemIds.contains(it.itemId) &&
                        FormalAudioBatchContract.isReusableFor(group, it, configId, basics.voiceId, "alibaba_qwen")
                }
                .sortedWith(compareByDescending<TtsAudioTask> { it.updatedAt })
                .firstOrNull()
            // A previous asset that no longer fits the group or voice is not used for file, id or
            // timing data. Its raw `previousAsset` still supplies `createdAt` and drives the
            // status fallback below.
            val validPreviousAsset = previousAsset?.takeIf {
                FormalAudioBatchContract.isReusableManifestAsset(it, group, configId, basics.voiceId, "alibaba_qwen")
            }
            // A valid previous asset's path wins over the task's path; with neither, the path is
            // empty and no promotion is attempted.
            val localFilePath = validPreviousAsset?.localFilePath ?: currentTask?.filePath.orEmpty()
            val canonicalLocalFilePath = if (localFilePath.isBlank()) {
                ""
            } else {
                // A failed promotion yields an empty path, which then counts as not ready.
                LiveAudioFileCache.promoteFormalAsset(
                    context = app,
                    configId = configId,
                    itemId = canonical.id,
                    sourceFilePath = localFilePath,
                ).getOrNull().orEmpty()
            }
            // This readiness check on the canonical path alone decides whether the asset becomes
            // VERIFIED.
            val hasReadyLocalFile = LiveAudioFileCache.isReadyLocalAudioFile(canonicalLocalFilePath)
            // Retargeting is needed only when the newest task's file is not already the canonical
            // file.
            if (
                hasReadyLocalFile &&
                currentTask != null &&
                currentTask.filePath.isNotBlank() &&
                currentTask.filePath != canonicalLocalFilePath
            ) {
                // Uses the same filter as `currentTask` but keeps every match, so all reusable
                // tasks in the group are pointed at the canonical file, not just the newest one.
                val duplicateTasks = allTasks.filter {
                    it.configId == configId &&
                        groupItemIds.contains(it.itemId) &&
                        FormalAudioBatchContract.isReusableFor(group, it, configId, basics.voiceId, "alibaba_qwen")
                }
                duplicateTasks.forEach { duplicate ->
                    canonicalResolution[duplicate.id] = canonicalLocalFilePath
                }
                // Only the newest task's old path is recorded as a candidate for deletion.
                duplicateFilePaths[currentTask.filePath] = canonicalLocalFilePath
            }
            // The asset id is the previous one, then the task's, and a fresh UUID only when both
            // are blank or absent.
            FormalAudioAssetManifestItem(
                audioAssetId = validPreviousAsset?.audioAssetId
                    ?.takeIf { it.isNotBlank() }
                    ?: currentTask?.audioAssetId?.takeIf { it.isNotBlank() }
                    ?: UUID.randomUUID().toString(),
                configId = configId,
                speechPackId = pack.id,
                speechItemId = canonical.id,
                moduleKeys = group.items
                    .flatMap { itemModules[it.id].orEmpty() }
                    .distinct()
                    .sorted(),
                text = canonical.text,
                textFingerprint = group.assetFingerprint,
                speakerId = basics.voiceId,
                provider = "alibaba_qwen",
                voiceVersion = voiceVersion,
                audioUrl = validPreviousAsset?.audioUrl ?: currentTask?.audioUrl.orEmpty(),
                localFilePath = canonicalLocalFilePath,
                temporaryFilePath = "$canonicalLocalFilePath.part",
                fileSize = canonicalLocalFilePath.takeIf { it.isNotBlank() }?.let { File(it).length() } ?: 0L,
                mimeType = validPreviousAsset?.mimeType?.takeIf { it.isNotBlank() }
                    ?: currentTask?.mimeType?.takeIf { it.isNotBlank() }
                    ?: "audio/mpeg",
                createdAt = previousAsset?.createdAt ?: currentTask?.createdAt ?: now,
                generatedAt = validPreviousAsset?.generatedAt ?: currentTask?.updatedAt ?: 0L,
                downloadedAt = validPreviousAsset?.downloadedAt ?: currentTask?.downloadedAt ?: 0L,
                verifiedAt = if (hasReadyLocalFile) validPreviousAsset?.verifiedAt ?: currentTask?.playbackVerifiedAt ?: now else 0L,
                lastAttemptAt = validPreviousAsset?.lastAttemptAt ?: 0L,
                attemptCount = validPreviousAsset?.attemptCount ?: currentTask?.generationAttempts ?: 0,
                lastError = when {
                    // For example, if the previous asset was VERIFIED but its file is gone, this
                    // branch records the missing-file error and the status falls through to STALE.
                    hasReadyLocalFile -> ""
                    previousAsset?.status == FormalAudioManifestAssetStatus.FAILED -> previousAsset.lastError
                    previousAsset?.status == FormalAudioManifestAssetStatus.VERIFIED -> "local file missing or unreadable"
                    else -> ""
                },
                status = when {
                    // Order matters: a ready file overrides FAILED. Any previous status other than
                    // FAILED or PENDING becomes STALE when no file is ready, and a brand-new asset
                    // starts as PENDING.
                    hasReadyLocalFile -> FormalAudioManifestAssetStatus.VERIFIED
                    previousAsset?.status == FormalAudioManifestAssetStatus.FAILED -> FormalAudioManifestAssetStatus.FAILED
                    previousAsset?.status == FormalAudioManifestAssetStatus.PENDING -> FormalAudioManifestAssetStatus.PENDING
                    previousAsset != null -> FormalAudioManifestAssetStatus.STALE
                    else -> FormalAudioManifestAssetStatus.PENDING
                },
            )
        }
        // The pack-level error is taken from the first FAILED asset, or is empty when none failed.
        val manifest = FormalAudioPackManifest(
            configId = configId,
            speechPackId = pack.id,
            speechPackVersion = packVersion,
            currentSpeakerId = basics.voiceId,
            provider = "alibaba_qwen",
            voiceVersion = voiceVersion,
            assets = mapped,
            packStatus = FormalAudioBatchContract.resolvePackStatus(mapped),
            createdAt = old?.createdAt ?: now,
            updatedAt = now,
            lastError = mapped.firstOrNull { it.status == FormalAudioManifestAssetStatus.FAILED }?.lastError.orEmpty(),
        )
        // The manifest is saved before the tasks, so it already names canonical paths even if the
        // task update below does not complete.
        manifests.upsert(manifest)
        // With nothing to retarget, the tasks and files are left as they are.
        if (canonicalResolution.isEmpty()) return manifest
        // Tasks outside the resolution map pass through unchanged; for the others, the file name
        // and size are read from the canonical file itself.
        val retargeted = allTasks.map { task ->
            val resolvedPath = canonicalResolution[task.id] ?: return@map task
            task.copy(
                fileName = File(resolvedPath).name,
                filePath = resolvedPath,
                fileSize = File(resolvedPath).length(),
                updatedAt = now,
            )
        }
        // The whole task list is written back, including the tasks that did not change.
        tasks.saveTasks(retargeted)
        // An old path is deleted only if no task still points at it after retargeting. For
        // instance, a task from another config or one that is not reusable keeps its file.
        val keptLegacyPaths = retargeted.map { it.filePath }.toSet()
        duplicateFilePaths
            .filterKeys { it !in keptLegacyPaths }
            .forEach { (sourcePath, targetPath) ->
                LiveAudioFileCache.removeVerifiedLegacyFormalDuplicate(app, sourcePath, targetPath)
            }
        return manifest
    }

    /**
     * Pause changes only the pack status; the assets are copied unchanged.
     */
    suspend fun markPaused(configId: String) = updateStatus(configId, FormalAudioPackStatus.PAUSED)

    suspend fun markInProgress(configId: String) = updateStatus(configId, FormalAudioPackStatus.IN_PROGRESS)

    /** Resets failed assets to pending and marks the pack as partial. */
    suspend fun retryOnlyFailed(configId: String) =
        updateStatus(configId, FormalAudioPackStatus.PARTIAL) { asset ->
            if (asset.status == FormalAudioManifestAssetStatus.FAILED) {
                // The error is cleared along with the status so a retried asset does not keep
                // reporting its old failure.
                asset.copy(status = FormalAudioManifestAssetStatus.PENDING, lastError = "")
            } else {
                asset
            }
        }

    /**
     * Returns whatever count the manifest store reports for the removed entries.
     */
    suspend fun deleteByConfigId(configId: String): Int = manifests.deleteByConfigId(configId)

    /**
     * Copying is delegated to the store, along with the maps that translate source pack and item
     * ids into target ids.
     */
    suspend fun copyByConfigId(
        source: String,
        target: String,
        packIds: Map<String, String>,
        itemIds: Map<String, String>,
    ): Int = manifests.copyByConfigId(source, target, packIds, itemIds)

    /**
     * Does nothing when the config has no stored manifest; otherwise it applies `transform` to
     * each asset and stamps the update time.
     */
    private suspend fun updateStatus(
        configId: String,
        status: FormalAudioPackStatus,
        transform: (FormalAudioAssetManifestItem) -> FormalAudioAssetManifestItem = { it },
    ) {
        val current = current(configId) ?: return
        manifests.upsert(
            current.copy(
                assets = current.assets.map(transform),
                packStatus = status,
                updatedAt = System.currentTimeMillis(),
            ),
        )
    }

    /**
     * Only modules bound to this pack count. If modules A and B both list item x, the result is x
     * to [A, B], and a key repeated for one item appears once.
     */
    private fun moduleKeysBySpeechItem(
        moduleConfigs: List<DirectorTtsModuleConfig>,
        pack: SpeechPack,
    ): Map<String, List<String>> = buildMap<String, List<String>> {
        moduleConfigs.filter { it.boundSpeechPackId == pack.id }.forEach { module ->
            module.boundSpeechItemIds.forEach { itemId ->
                put(itemId, get(itemId).orEmpty() + module.moduleKey)
            }
        }
    }.mapValues { it.value.distinct() }
}
