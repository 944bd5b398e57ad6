/*
 * Exercises the config lifecycle against Robolectric-backed local stores. seedConfig writes one
 * config's catalog record, basic settings, TTS module, audio task, audio-pack state and speech
 * pack, all keyed by a random configId. The tests then drive ConfigLifecycleService and
 * UnifiedConfigMigrationCoordinator and read each store back through its flow. The copy test
 * checks that the copy's module, pack, task and item state still point at one another under new
 * ids, and that delete clears the source's scoped data while the copy stays ACTIVE. The journal
 * test fakes a delete that stopped after its "basic" step and checks that the rerun skips that
 * step. The migration test checks that a legacy current config is moved once and that a second run
 * changes nothing.
 */
package com.belnerel.liveassistant.data.local

import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsItemMode
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleType
import com.belnerel.liveassistant.domain.model.LiveDeviceConfig
import com.belnerel.liveassistant.domain.model.SpeechPack
import com.belnerel.liveassistant.domain.model.SpeechPackItem
import com.belnerel.liveassistant.domain.model.TtsAudioTask
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigLifecycleTest {
    /**
     * Every store below is built over this application, and the tests rely on separately
     * constructed stores seeing the same data.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A random id per test instance keeps records left by earlier tests in the same JVM from
     * breaking the single { it.configId == ... } lookups.
     */
    private val configId = UUID.randomUUID().toString()

    /**
     * Writes one entry per scoped store, with ids built from configId so copied rows can be told
     * apart from source rows. The module binds pack-1 and si-1, and its item item-1 is the id that
     * both the audio task and the stored item state refer to.
     */
    private suspend fun seedConfig() {
        val config = DirectorConfig(
            configId, "直播配置", "直播间", "小黄车卖货", "角色", emptyList(), emptyList(), emptyList(), emptyList(),
            emptyList(), emptyList(), emptyList(), emptyList(), "", 1L, 1L,
        )
        DirectorConfigCatalogStore(app).upsert(DirectorConfigRecord(configId, config, products = listOf(SetupProduct(name = "茶"))))
        DirectorBasicSettingsStore(app).saveSettings(DirectorBasicSettings(configId = configId, voiceId = "v1"))
        // These cross-references (pack id, speech item ids, module item id) are what a copy has to
        // rewrite together to stay consistent.
        DirectorTtsModuleStore(app).saveModules(
            configId,
            listOf(
                DirectorTtsModuleConfig(
                    "cold_scene", "冷场设置", DirectorTtsModuleType.FIXED_AUDIO, boundSpeechPackId = "$configId-pack-1", boundSpeechItemIds = listOf("$configId-si-1"),
                    items = listOf(DirectorTtsModuleItem("$configId-item-1", DirectorTtsItemMode.FIXED_AUDIO, text = "欢迎")),
                ),
            ),
        )
        TtsAudioTaskStore(app).saveTasks(
            listOf(TtsAudioTask("$configId-task-1", configId, "直播配置", "$configId-item-1", "cold_scene", "冷场设置", 0, "欢迎", "a.mp3", createdAt = 1L, updatedAt = 1L)),
        )
        // Item state is keyed by module item id, so it must follow item-1 when that id changes.
        ScriptAudioPackStateStore(app).saveConfigStates(configId, mapOf("$configId-item-1" to ScriptAudioPackStoredItemState("READY")))
        SpeechPackStore(app).savePack(
            SpeechPack(
                "$configId-pack-1", configId, "直播配置", "话术包",
                items = listOf(SpeechPackItem("$configId-si-1", configId, "$configId-pack-1", "cold_scene", "欢迎")),
            ),
        )
    }

    @Test
    fun copyCarriesScopedDataUnderNewIdsAndDeleteRemovesIt() = runBlocking {
        seedConfig()
        val service = ConfigLifecycleService(app)

        // The copy's name is the source name with a suffix, so "直播配置" becomes "直播配置（副本）".
        val copied = service.copy(configId, "")

        val target = copied.configId
        assertEquals("直播配置（副本）", copied.config.configName)
        // Each lookup filters on the copy's id, and single() fails if the copy produced no row or
        // several rows for it.
        val module = DirectorTtsModuleStore(app).modulesFlow(target).first().single()
        val pack = SpeechPackStore(app).packsFlow.first().single { it.configId == target }
        // The copied module must point at the copied pack, so the binding ids are rewritten along
        // with the pack and item ids.
        assertEquals(pack.id, module.boundSpeechPackId)
        assertEquals(pack.items.map { it.id }, module.boundSpeechItemIds)
        val task = TtsAudioTaskStore(app).tasksFlow.first().single { it.configId == target }
        // The copied task's itemId must match the new module item id, not item-1.
        assertEquals(module.items.single().id, task.itemId)
        // The copy's state map holds exactly the new item id as its key.
        assertEquals(setOf(module.items.single().id), ScriptAudioPackStateStore(app).statesByConfigFlow.first()[target]!!.keys)
        assertEquals("v1", DirectorBasicSettingsStore(app).settingsFlow.first().single { it.configId == target }.voiceId)

        val devices = LiveDeviceStore(app)
        devices.devicesFlow.first()
        // A device that has the source selected lets the test show that delete clears device
        // references.
        devices.saveDevices(listOf(LiveDeviceConfig(id = "d1", deviceName = "手机", selectedConfigId = configId, lastSuccessfulConfigId = configId)))

        service.delete(configId)

        // The device is kept with selectedConfigId reset to an empty string; single() shows the
        // list still has one entry.
        assertEquals("", devices.devicesFlow.first().single().selectedConfigId)
        assertTrue(DirectorTtsModuleStore(app).modulesFlow(configId).first().isEmpty())
        assertTrue(TtsAudioTaskStore(app).tasksFlow.first().none { it.configId == configId })
        assertTrue(SpeechPackStore(app).packsFlow.first().none { it.configId == configId })
        assertNull(ScriptAudioPackStateStore(app).statesByConfigFlow.first()[configId])
        assertTrue(DirectorBasicSettingsStore(app).settingsFlow.first().none { it.configId == configId })
        val records = DirectorConfigCatalogStore(app).catalogFlow.first().records
        // The catalog keeps the deleted record with DELETED lifecycle instead of dropping it, so
        // single() still finds it.
        assertEquals(DirectorConfigLifecycle.DELETED, records.single { it.configId == configId }.lifecycle)
        assertEquals(DirectorConfigLifecycle.ACTIVE, records.single { it.configId == target }.lifecycle)
        // Deleting the source leaves the copy's single module in place.
        assertEquals(1, DirectorTtsModuleStore(app).modulesFlow(target).first().size)
        // Once a delete has finished, the journal holds no recoverable DELETE entry for this
        // config.
        assertNull(ConfigOperationJournalStore(app).latestRecoverable(ConfigOperationType.DELETE, configId))
    }

    @Test
    fun interruptedDeleteResumesAfterItsCompletedSteps() = runBlocking {
        seedConfig()
        val journal = ConfigOperationJournalStore(app)
        // begin, mark and fail together reproduce a delete that finished its "basic" step and then
        // failed.
        val operation = journal.begin(ConfigOperationType.DELETE, configId)
        journal.mark(operation.operationId, "basic")
        journal.fail(operation.operationId, IllegalStateException("crash"))

        // delete finds the failed operation for this config and resumes it.
        ConfigLifecycleService(app).delete(configId)

        // The basic settings row survives because the resumed run treats the marked "basic" step
        // as done; the remaining steps still run.
        assertEquals(1, DirectorBasicSettingsStore(app).settingsFlow.first().count { it.configId == configId })
        assertTrue(DirectorTtsModuleStore(app).modulesFlow(configId).first().isEmpty())
        assertEquals(DirectorConfigLifecycle.DELETED, DirectorConfigCatalogStore(app).catalogFlow.first().records.single { it.configId == configId }.lifecycle)
        // The original journal entry, looked up by its operation id, ends COMPLETED.
        assertEquals(ConfigOperationStatus.COMPLETED, journal.operationsFlow.first().single { it.operationId == operation.operationId }.status)
    }

    @Test
    fun startupMigrationMovesLegacyScopedDataOnce() = runBlocking {
        // DataStore instances outlive a test in this JVM: start from an empty catalog.
        DirectorConfigCatalogStore(app).clearAll()
        GeneratedConfigHistoryStore(app).clearHistory()
        // A legacy single current config with id legacy-1, plus a basic settings row under the
        // same id, is what the migration has to lift into the catalog.
        DirectorConfigStore(app).saveCurrentConfig(
            DirectorConfig(
                "legacy-1", "旧配置", "旧直播间", "小黄车卖货", "角色", emptyList(), emptyList(), emptyList(), emptyList(),
                emptyList(), emptyList(), emptyList(), emptyList(), "{}", 1L, 1L,
            ),
        )
        DirectorBasicSettingsStore(app).saveSettings(DirectorBasicSettings(configId = "legacy-1", voiceId = "v-old"))
        val coordinator = UnifiedConfigMigrationCoordinator(app)

        // The returned state maps each legacy id to a new id, and settings saved under legacy-1
        // are expected under that new id.
        val state = coordinator.migrate()

        assertEquals(UnifiedMigrationStatus.COMPLETED, state.status)
        val newId = state.oldToNewConfigIdMap.getValue("legacy-1")
        assertEquals("v-old", DirectorBasicSettingsStore(app).settingsFlow.first().single { it.configId == newId }.voiceId)
        val catalog = DirectorConfigCatalogStore(app).catalogFlow.first()
        val settings = DirectorBasicSettingsStore(app).settingsFlow.first()

        // A second coordinator returns an equal state and leaves catalog and settings equal to the
        // snapshots, so the migration is applied once.
        assertEquals(state, UnifiedConfigMigrationCoordinator(app).migrate())
        assertEquals(catalog, DirectorConfigCatalogStore(app).catalogFlow.first())
        assertEquals(settings, DirectorBasicSettingsStore(app).settingsFlow.first())
    }
}
