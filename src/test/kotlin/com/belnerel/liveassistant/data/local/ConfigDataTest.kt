package com.belnerel.liveassistant.data.local

import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsItemMode
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleType
import com.belnerel.liveassistant.domain.model.ScriptEntry
import com.belnerel.liveassistant.domain.model.ScriptEntryContentType
import com.belnerel.liveassistant.domain.model.SpeechPack
import java.io.File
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
class ConfigDataTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun legacyConfigsMigrateIntoCatalogOnce() = runBlocking {
        // DataStore instances outlive a test in this JVM: start from an empty catalog.
        DirectorConfigCatalogStore(app).clearAll()
        GeneratedConfigHistoryStore(app).clearHistory()
        val legacyCurrent = DirectorConfig(
            "legacy-current", "旧配置", "旧直播间", "小黄车卖货", "角色", emptyList(), emptyList(),
            listOf("冷场"), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), "{}", 1_000L, 2_000L,
        )
        DirectorConfigStore(app).saveCurrentConfig(legacyCurrent)
        GeneratedConfigHistoryStore(app).addHistoryItem(
            GeneratedConfigHistoryItem("legacy-h1", "历史配置", "历史直播间", "团购券", 3_000L, """{"config_name":"历史配置","cold_scene_texts":["欢迎"]}"""),
        )
        val catalog = DirectorConfigCatalogStore(app)

        catalog.ensureMigratedFromLegacy(DirectorConfigStore(app), GeneratedConfigHistoryStore(app))
        val migrated = catalog.catalogFlow.first()

        assertEquals(setOf("legacy-h1", "legacy-current"), migrated.records.map { it.legacyOriginalConfigId }.toSet())
        val current = migrated.records.single { it.legacyOriginalConfigId == "legacy-current" }
        assertEquals(current.configId, migrated.currentConfigId)
        assertEquals(listOf("欢迎"), migrated.records.single { it.legacyOriginalConfigId == "legacy-h1" }.config.coldSceneTexts)

        catalog.ensureMigratedFromLegacy(DirectorConfigStore(app), GeneratedConfigHistoryStore(app))
        assertEquals(migrated, catalog.catalogFlow.first())
    }

    @Test
    fun journalResumesInterruptedOperationAtItsSteps() = runBlocking {
        val journal = ConfigOperationJournalStore(app)
        val map = ConfigCopyIdMap("src", "dst", productIds = mapOf("p1" to "p2"))
        val started = journal.begin(ConfigOperationType.COPY, "src", "dst", map)
        journal.mark(started.operationId, "catalog")
        journal.fail(started.operationId, IllegalStateException("crash"))

        val resumed = journal.latestRecoverable(ConfigOperationType.COPY, "src")!!
        assertEquals(started.operationId, resumed.operationId)
        assertEquals(setOf("catalog"), resumed.completedSubSteps)
        assertEquals(mapOf("p1" to "p2"), resumed.copyIdMap.productIds)
        assertEquals("dst", resumed.copyIdMap.targetConfigId)
        assertNull(journal.latestRecoverable(ConfigOperationType.DELETE, "src"))

        journal.complete(resumed.operationId)
        assertNull(journal.latestRecoverable(ConfigOperationType.COPY, "src"))
    }

    @Test
    fun customerTemplateKeepsTheWholeDraft() = runBlocking {
        val templates = CustomCustomerTemplateStore(app)
        templates.templatesFlow.first() // DataStore's first read goes before its first write
        val draft = CustomerProfileDraft(
            roomName = "周末专场", mainProductOrService = "手工皂", liveAccountName = "小皂铺",
            liveRoomId = "7788", liveRoomLink = "https://live.example/7788",
        )
        val saved = templates.createTemplate("皂铺模板", draft)
        assertEquals(draft, templates.templatesFlow.first().single { it.id == saved.id }.draft)
    }

    @Test
    fun pendingColdPackSwitchIsRepaired() = runBlocking {
        val configId = "cfg-1"
        val audio = File(app.filesDir, "cold.mp3").apply { writeBytes(ByteArray(1024)) }
        SpeechPackStore(app).savePack(SpeechPack(id = "pack-1", configId = configId, configName = "配置", packName = "冷场包"))
        ScriptEntryStore(app).saveAll(
            listOf(
                ScriptEntry("e2", configId, "cold_scene", "pack-1", ScriptEntryContentType.AUDIO_FILE, "第二句", localAudioPath = audio.path, sortOrder = 5),
                ScriptEntry("e1", configId, "cold_scene", "pack-1", ScriptEntryContentType.AUDIO_FILE, "第一句", localAudioPath = audio.path, sortOrder = 2),
            ),
        )
        val modules = DirectorTtsModuleStore(app)
        modules.saveModules(
            configId,
            listOf(
                DirectorTtsModuleConfig(
                    "cold_scene", "冷场设置", DirectorTtsModuleType.FIXED_AUDIO,
                    items = listOf(DirectorTtsModuleItem("old", DirectorTtsItemMode.FIXED_AUDIO, text = "旧")),
                ),
            ),
        )
        PackSwitchIntentStore(app).save(configId, PackSwitchIntent("pack-1", "PENDING"))

        ColdPackSwitchService.repairPendingSwitches(app, configId)

        assertEquals("COMMITTED", PackSwitchIntentStore(app).load(configId)?.state)
        val items = modules.modulesFlow(configId).first().single { it.moduleKey == "cold_scene" }.items
        assertEquals(listOf("e1" to "第一句", "e2" to "第二句"), items.map { it.id to it.text })
        assertTrue(items.all { it.audioPath == audio.path })
        assertEquals(1, SpeechPackStore(app).packsFlow.first().single().usedCount)
    }
}
