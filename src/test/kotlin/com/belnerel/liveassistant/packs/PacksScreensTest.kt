/*
 * Tests AI pack generation in ColdSpeechPackManagerScreen against a PlatformAiVoiceStub. The
 * config's role field carries a product description. The screen is given a pack name, a count of
 * 10 and the AI generate button, and then the preview is confirmed. With no voice and no quota,
 * the pack is kept as a DRAFT. Its 10 cold_scene lines must all belong to that pack and each
 * contain a clause of the description.
 */
package com.belnerel.liveassistant.packs

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import com.belnerel.liveassistant.ComposeScreen
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.DirectorConfigCatalogStore
import com.belnerel.liveassistant.data.local.DirectorConfigRecord
import com.belnerel.liveassistant.data.local.ScriptEntryStore
import com.belnerel.liveassistant.data.local.SpeechPackStore
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.SpeechPackLifecycle
import com.belnerel.liveassistant.ui.director.ColdSpeechPackManagerScreen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.PlatformAiVoiceStub

@RunWith(RobolectricTestRunner::class)
class PacksScreensTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val settingsStore = BossBackendSettingsStore(activity)
    /**
     * The same id is used for the catalog record and for the screen's configId.
     */
    private val cfg = "0e6f2a8c-3b1d-4c5e-9f70-1a2b3c4d5e6f"

    private fun show(content: @Composable () -> Unit): ComposeScreen {
        activity.setContent { content() }
        return ComposeScreen(activity.window.decorView).also { it.idle() }
    }

    private fun ComposeScreen.waitFor(what: String, done: () -> Boolean) {
        repeat(500) { if (done()) return; Snapshot.sendApplyNotifications(); idle(16); Thread.sleep(20) }
        error("timed out waiting for $what; texts: ${texts()}")
    }

    private fun config(id: String, role: String) = DirectorConfig(
        id, "早场", "茶叶直播间", "带货", role, emptyList(), emptyList(), emptyList(), emptyList(),
        emptyList(), emptyList(), emptyList(), emptyList(), "{}", 0L, 0L,
    )

    @Test
    fun aiPackHoldsLinesBuiltFromTheProductDescription() = PlatformAiVoiceStub().use { platform ->
        val description = "云南古树普洱茶每饼三百五十七克，茶汤红浓透亮，回甘持久"
        runBlocking {
            settingsStore.saveBaseUrl(platform.baseUrl)
            // The session is written directly, with no login call.
            settingsStore.saveLoginSession("token-1", "acc-1")
            DirectorConfigCatalogStore(activity).upsert(DirectorConfigRecord(cfg, config(cfg, description)))
        }
        val screen = show { ColdSpeechPackManagerScreen(configId = cfg, onBack = {}) }
        screen.waitFor("the generator") { "AI 生成新包" in screen.texts() }
        screen.type(0, "普洱新包")
        screen.click("10")
        screen.click("AI 生成新包")
        screen.waitFor("the preview") { "确认，生成音频包" in screen.texts() }
        screen.click("确认，生成音频包")
        // No voice and no quota here: the audio fails and the pack is kept as a draft with its lines.
        screen.waitFor("the saved draft") { screen.texts().any { "已保存为草稿" in it } }

        // single() requires that exactly one pack was saved.
        val pack = runBlocking { SpeechPackStore(activity).packsFlow.first() }.single()
        assertEquals("普洱新包" to SpeechPackLifecycle.DRAFT, pack.packName to pack.lifecycle)
        val lines = runBlocking { ScriptEntryStore(activity).entriesFor(cfg, "cold_scene") }
        assertEquals(10, lines.size)
        // The three facts are the description split at its commas. Every line must belong to the
        // new pack and contain at least one fact.
        val facts = listOf("云南古树普洱茶每饼三百五十七克", "茶汤红浓透亮", "回甘持久")
        assertTrue(lines.all { line -> line.packId == pack.id && facts.any { it in line.textContent } })
    }
}
