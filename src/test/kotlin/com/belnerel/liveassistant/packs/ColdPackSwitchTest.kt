package com.belnerel.liveassistant.packs

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import com.belnerel.liveassistant.ComposeScreen
import com.belnerel.liveassistant.data.local.ColdPackSwitchService
import com.belnerel.liveassistant.data.local.DirectorTtsModuleStore
import com.belnerel.liveassistant.data.local.ScriptEntryStore
import com.belnerel.liveassistant.data.local.SpeechPackStore
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.ScriptEntry
import com.belnerel.liveassistant.domain.model.ScriptEntryContentType
import com.belnerel.liveassistant.domain.model.SpeechPack
import com.belnerel.liveassistant.domain.tts.DirectorTtsModuleDefaults
import com.belnerel.liveassistant.ui.director.ColdSpeechPackManagerScreen
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
/** Its own class (and JVM), as DataStore singletons of an earlier test in the same JVM are not re-read. */
class ColdPackSwitchTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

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
    fun switchingMakesTheOtherPackActive() {
        val packs = SpeechPackStore(activity)
        val entries = ScriptEntryStore(activity)
        runBlocking {
            DirectorTtsModuleStore(activity).saveModules("cfg-sw", listOf(DirectorTtsModuleDefaults.buildColdSceneModule(config("cfg-sw", ""))))
            listOf("甲包", "乙包").forEachIndexed { i, name ->
                packs.savePack(SpeechPack("pack-$i", "cfg-sw", "早场", name, moduleCounts = mapOf("cold_scene" to 1)))
                val audio = File(activity.filesDir, "cold-$i.wav").apply { writeBytes(ByteArray(1024) { 1 }) }
                entries.save(ScriptEntry("entry-$i", "cfg-sw", "cold_scene", "pack-$i", ScriptEntryContentType.AUDIO_FILE,
                    "$name 的冷场话术", localAudioPath = audio.absolutePath))
            }
            ColdPackSwitchService.switchColdPack(activity, "cfg-sw", "pack-0").getOrThrow()
        }
        val screen = show { ColdSpeechPackManagerScreen(configId = "cfg-sw", onBack = {}) }
        screen.waitFor("甲包 in use") { screen.texts().any { it.startsWith("✓ 当前使用：甲包") } }

        screen.click("切换此包")
        screen.waitFor("乙包 in use") { screen.texts().any { it.startsWith("✓ 当前使用：乙包") } }
        val cold = runBlocking { DirectorTtsModuleStore(activity).modulesFlow("cfg-sw").first() }.single { it.moduleKey == "cold_scene" }
        assertEquals(listOf("entry-1"), cold.items.map { it.id })
    }
}
