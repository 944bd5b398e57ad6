package com.belnerel.liveassistant.data.local

import android.content.Context
import kotlinx.coroutines.flow.first

class ConfigLifecycleService internal constructor(
    context: Context,
    private val draftDao: LiveDraftDao,
    private val publictionDao: LivePublictionDao,
    private val formalSessionDao: FormalSessionDao,
    private val presetAudioDao: PresetAudioDao,
    private val presetScriptDao: PresetScriptDao,
    private val scriptAudioTaskDao: ScriptAudioTaskDao,
    private val speechPackManifestDao: SpeechPackManifestDao,
    private val timedModuleAudioDao: TimedModuleAudioDao,
    private val developerModeStore: DeveloperModeStore,
    private val activationState: ConfigActivationState,
    internal val devices: LiveDeviceStore,
    private val speakerProfiles: SpeakerProfileStore,
    private val journal: ConfigOperationJournalStore
) {

    private suspend fun replaceBasic(service: ConfigLifecycleService, basic: BasicInfo) {
        // The basic row is written outside the transaction. If the block below fails, the new
        // basic row stays without matching fields or index.
        service.draftDao.replaceBasic(basic = basic.toEntity())
        // The field snapshots and the config index commit together or not at all.
        runInTransaction {
            service.draftDao.upsertFields(fields = basic.toFieldSnapshots())
            service.draftDao.setConfigIndex(
                index = LiveConfigIndexEntity(
                    configId = basic.configId,
                    streamTitle = basic.streamTitle,
                    updatedAt = basic.updatedAt
                )
            )
        }
    }

    private suspend fun deleteDeviceReferences(
        service: ConfigLifecycleService,
        configId: String
    ) {
        service.devices.clearSelectedDraftConfig(configId = configId)
        service.activationState.clearDraftConfig(configId = configId)
    }

    private suspend fun deleteDraftTargets(service: ConfigLifecycleService, configId: String) {
        service.publictionDao.deleteByDraftConfigId(draftConfigId = configId)
    }

    private suspend fun deleteCatalog(service: ConfigLifecycleService, configId: String) {
        service.publictionDao.deleteCatalogById(configId = configId)
    }

    suspend fun delete(configId: String) {
        val referencedDevices = devices.devicesFlow.first().filter { device ->
            device.selectedConfigId == configId
        }

        // This check runs before the journal is touched, so refusing a running device leaves no
        // operation behind. Devices that select this config but are not running do not block the
        // delete.
        require(!referencedDevices.any { device -> device.isRunning }) {
            "Stop the selected device before deleting this config"
        }
        // Resume an interrupted delete of this config, or start a new one.
        val operation = journal.latestRecoverable(
            type = ConfigOperationType.DELETE,
            configId = configId
        ) ?: journal.begin(
            type = ConfigOperationType.DELETE,
            configId = configId
        )

        try {
            // Steps run in this fixed order, and each is journaled on its own. A partial delete
            // therefore leaves the later tables still in place.
            deleteStep(operation = operation, service = this, subStep = "modules") {
                deleteModules(service = this, configId = configId)
            }
            deleteStep(operation = operation, service = this, subStep = "basic") {
                deleteBasic(service = this, configId = configId)
            }
            deleteStep(operation = operation, service = this, subStep = "audioTasks") {
                deleteAudioTasks(
                    service = this,
                    configId = configId
                )
            }
            deleteStep(operation = operation, service = this, subStep = "scriptAudio") {
                deleteScriptAudio(
                    service = this,
                    configId = configId
                )
            }
            deleteStep(operation = operation, service = this, subStep = "speechPacks") {
                deleteSpeechPacks(
                    service = this,
                    configId = configId
                )
            }
            deleteStep(operation = operation, service = this, subStep = "formalAudioManifest") {
                deleteFormalAudioManifest(
                    service = this,
                    configId = configId
                )
            }
            deleteStep(operation = operation, service = this, subStep = "formalServerAudioCache") {
                deleteFormalServerAudioCache(
                    service = this,
                    configId = configId
                )
            }
            deleteStep(operation = operation, service = this, subStep = "formalServer") {
                deleteFormalServer(
                    service = this,
                    configId = configId
                )
            }
            deleteStep(operation = operation, service = this, subStep = "deviceReferences") {
                deleteDeviceReferences(
                    service = this,
                    configId = configId
                )
            }
            deleteStep(operation = operation, service = this, subStep = "draftTargets") {
                deleteDraftTargets(
                    service = this,
                    configId = configId
                )
            }
            deleteStep(operation = operation, service = this, subStep = "catalog") {
                deleteCatalog(
                    service = this,
                    configId = configId
                )
            }
            journal.complete(operationId = operation.operationId)
        } catch (error: Throwable) {
            journal.fail(
                operationId = operation.operationId,
                error = error
            )
            throw error
        }
    }

    // Runs a sub-step unless the journal already lists it as completed, then records it.
    private suspend fun deleteStep(
        operation: ConfigOperationJournal,
        service: ConfigLifecycleService,
        subStep: String,
        block: suspend () -> Unit
    ) {
        // A sub-step marked in an earlier run is skipped. Renaming a subStep string changes its
        // journal key, so a resumed delete would run that step again.
        if (subStep in operation.completedSubSteps) return
        block()
        // The mark is written only after block returns. A crash between the two reruns the step on
        // resume, so each step must tolerate running twice.
        service.journal.mark(
            operationId = operation.operationId,
            subStep = subStep
        )
    }
}
