package com.belnerel.liveassistant.data.local

import kotlinx.coroutines.flow.first
import java.util.UUID

class ConfigLifecycleService(
    private val catalog: DirectorConfigCatalogStore,
    private val modules: DirectorTtsModuleStore,
    private val audioTasks: TtsAudioTaskStore,
    private val scriptAudio: ScriptAudioPackStateStore,
    private val speechPacks: SpeechPackStore,
    private val journal: ConfigOperationJournalStore,
) {

    /**
     * Copies an active director config together with its modules, audio tasks, script audio
     * states and speech packs as a journaled sequence of steps.
     */
    suspend fun copy(
        configId: String,
        copiedName: String,
    ): DirectorConfigRecord {
        // Throws NoSuchElementException if there is no ACTIVE record with this id.
        val source =
            catalog.catalogFlow.first().records.first {
                it.configId == configId && it.lifecycle == DirectorConfigLifecycle.ACTIVE
            }
        val pending = journal.latestRecoverable(ConfigOperationType.COPY, configId)
        // A resumed copy keeps the target id of the interrupted one, so its steps overwrite the
        // same records instead of creating a second copy. A blank stored target id falls back to a
        // fresh UUID.
        val targetId = pending?.targetConfigId?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val target =
            source.copy(
                configId = targetId,
                config =
                    source.config.copy(
                        configId = targetId,
                        configName =
                            copiedName.ifBlank {
                                "${source.config.configName}（副本）"
                            },
                        createdAtEpochMillis = now,
                        updatedAtEpochMillis = now,
                    ),
                products = SetupDraftPolicy.regenerateProductIds(source.products),
                lifecycle = DirectorConfigLifecycle.ACTIVE,
                createdAtEpochMillis = now,
                updatedAtEpochMillis = now,
                lastAppliedOperationId = "",
                remoteConfigId = "",
                remoteRevision = "",
                origin = "NATIVE",
                originReference = "",
            )
        val sourceOperations = modules.modulesFlow(configId).first()
        val sourceTasks = audioTasks.tasksFlow.first().filter { it.configId == configId }
        val sourceStates = scriptAudio.statesByConfigFlow.first()[configId].orEmpty()
        val sourceManifests = speechPacks.packsFlow.first().filter { it.configId == configId }
        // A retried copy reuses the id map of the interrupted one so the same target ids are written.
        val idMap =
            pending?.copyIdMap?.takeIf { it.targetConfigId == targetId } ?: run {
                val newItemIds =
                    sourceOperations
                        .flatMap { it.items }
                        .associate { it.id to UUID.randomUUID().toString() }
                val manifestItemIds =
                    sourceManifests
                        .flatMap { it.items }
                        .associate { it.id to UUID.randomUUID().toString() }
                // Script audio states whose item id is also an operation item id get that item's
                // new id, so the copied states stay attached to the copied script items. Other
                // states get their own fresh id.
                val stateIds: Map<String, String> =
                    sourceStates.keys.associateWith { itemId ->
                        newItemIds[itemId] ?: UUID.randomUUID().toString()
                    }
                ConfigCopyIdMap(
                    sourceConfigId = configId,
                    targetConfigId = targetId,
                    productIds =
                        source.products.associate { product ->
                            product.productId to UUID.randomUUID().toString()
                        },
                    operationItemIds = newItemIds,
                    audioTaskIds =
                        sourceTasks.associate { task ->
                            task.id to UUID.randomUUID().toString()
                        },
                    manifestIds =
                        sourceManifests.associate { manifest ->
                            manifest.id to UUID.randomUUID().toString()
                        },
                    manifestItemIds = manifestItemIds,
                    audioItemIds = stateIds,
                )
            }
        // Products take their ids from the id map rather than from regenerateProductIds, so a
        // retry writes the same product ids again.
        val reboundSource =
            target.copy(
                products =
                    source.products.map { product ->
                        product.copy(productId = idMap.productIds.getValue(product.productId))
                    },
            )
        // The id map is journaled when the operation begins, so a later retry can find it through
        // latestRecoverable.
        val operation = pending ?: journal.begin(ConfigOperationType.COPY, configId, targetId, idMap)
        try {
            copyStep(operation, this, "catalog") { catalog.replaceConfig(reboundSource) }
            copyStep(operation, this, "modules") {
                // The source is read again here rather than taken from the snapshot above. Every
                // item must have an entry in the id map, because getValue throws on a missing key
                // and that fails the whole operation.
                modules.modulesFlow(configId).first().forEach { config ->
                    val samePosition =
                        modules
                            .modulesFlow(targetId)
                            .first()
                            .filter { it.accountId == config.accountId && it.moduleType == config.moduleType }
                            .maxByOrNull { it.revision }
                            ?.takeIf { it.configId == targetId }
                    modules.upsert(
                        config.copy(
                            moduleId =
                                samePosition?.moduleId
                                    ?: UUID.randomUUID().toString(),
                            configId = targetId,
                            items =
                                config.items.map {
                                    it.copy(id = idMap.operationItemIds.getValue(it.id))
                                },
                            revision = 1,
                        ),
                    )
                }
            }
            copyStep(operation, this, "basic") {
                catalog.copyBasicSettings(configId, targetId)
            }
            copyStep(operation, this, "audioTasks") {
                audioTasks.tasksFlow.first().filter { it.configId == configId }.forEach { task ->
                    audioTasks.upsert(
                        task.copy(
                            id = idMap.audioTaskIds.getValue(task.id),
                            configId = targetId,
                        ),
                    )
                }
            }
            copyStep(operation, this, "scriptAudio") {
                scriptAudio.statesByConfigFlow.first()[configId].orEmpty().forEach { (itemId, state) ->
                    scriptAudio.saveState(targetId, idMap.audioItemIds.getValue(itemId), state)
                }
            }
            copyStep(operation, this, "speechPacks") {
                speechPacks.packsFlow.first().filter { it.configId == configId }.forEach { manifest ->
                    speechPacks.upsert(
                        manifest.copy(
                            id = idMap.manifestIds.getValue(manifest.id),
                            configId = targetId,
                            items =
                                manifest.items.map { item ->
                                    item.copy(id = idMap.manifestItemIds.getValue(item.id))
                                },
                        ),
                    )
                }
            }
            copyStep(operation, this, "formalAudioManifest") {
                speechPacks.copyFormalAudioManifest(configId, targetId, idMap)
            }
            journal.complete(operation.operationId)
        } catch (throwable: Throwable) {
            // The failure is recorded before the error is rethrown to the caller.
            journal.fail(operation.operationId, throwable)
            throw throwable
        }
        // Returns the record written by the catalog step, not one read back from the store.
        return reboundSource
    }
}
