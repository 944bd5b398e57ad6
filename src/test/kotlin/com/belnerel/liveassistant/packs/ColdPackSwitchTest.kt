/*
 * Drives ColdSpeechPackManagerScreen and SpeechPackCenterScreen for config "cfg-sw", with a
 * PromoPaidQuotaFront over a BackendStub. Setup saves a session, basic settings with voice
 * "warm_female" and a cold-scene TTS module. Two packs are then each created, switched to and
 * filled with two imported lines. In the centre, both packs are counted and 甲包 is bound. The test
 * checks that the cold_scene module's items equal that pack's entries in sortOrder. The pack's
 * voice is then changed and its audio files deleted, and 补全音频 must regenerate them with the pack's
 * voice.
 */
package com.belnerel.liveassistant.packs

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.belnerel.liveassistant.ComposeScreen
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.DirectorBasicSettingsStore
import com.belnerel.liveassistant.data.local.DirectorTtsModuleStore
import com.belnerel.liveassistant.data.local.ScriptEntryStore
import com.belnerel.liveassistant.data.local.SpeechPackStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.director.PromoPaidQuotaFront
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.tts.DirectorTtsModuleDefaults
import com.belnerel.liveassistant.ui.director.ColdSpeechPackManagerScreen
import com.belnerel.liveassistant.ui.mine.SpeechPackCenterScreen
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.BackendStub

@RunWith(RobolectricTestRunner::class)
/** Its own class (and JVM), as DataStore singletons of an earlier test in the same JVM are not re-read. */
class ColdPackSwitchTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    /**
     * Each call replaces the activity's content, so a later show() discards the previous screen.
     */
    private fun show(content: @Composable () -> Unit): ComposeScreen {
        activity.setContent { content() }
        return ComposeScreen(activity.window.decorView).also { it.idle() }
    }

    private fun ComposeScreen.waitFor(what: String, done: () -> Boolean) {
        // Checks up to 500 times, pushing snapshot notifications and idling 16 ms plus sleeping 20
        // ms between checks. On timeout it names what was awaited and lists the visible texts.
        repeat(500) { if (done()) return; Snapshot.sendApplyNotifications(); idle(16); Thread.sleep(20) }
        error("timed out waiting for $what; texts: ${texts()}")
    }

    /**
     * Only the id and role vary; every list is empty and the remaining fields are fixed.
     */
    private fun config(id: String, role: String) = DirectorConfig(
        id, "早场", "茶叶直播间", "带货", role, emptyList(), emptyList(), emptyList(), emptyList(),
        emptyList(), emptyList(), emptyList(), emptyList(), "{}", 0L, 0L,
    )

    /** Types [value] into the dialog that [opener] opens and confirms it. */
    private fun ComposeScreen.dialog(opener: String, value: String) {
        click(opener)
        // The dialog draws in its own window, outside the activity's decorView, so a second
        // ComposeScreen is built on the latest dialog's decorView.
        ComposeScreen(ShadowDialog.getLatestDialog().window!!.decorView).apply { type(0, value); click("确定") }
    }

    /** Clicks the first [button] that follows the text [card] in the screen's tree order. */
    private fun ComposeScreen.clickIn(card: String, button: String) {
        // A node shows a text if its own Text has that exact value or any descendant's does, so
        // clickable nodes whose label sits on a child also match.
        fun shows(n: SemanticsNode, text: String): Boolean =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } || n.children.any { shows(it, text) }
        val nodes = nodes()
        // If no node has the card text, indexOfFirst gives -1 and drop throws
        // IllegalArgumentException. If no matching button follows, first throws
        // NoSuchElementException.
        nodes.drop(nodes.indexOfFirst { it.config.getOrNull(SemanticsProperties.Text).orEmpty().any { t -> t.text == card } })
            .first { it.config.getOrNull(SemanticsActions.OnClick) != null && shows(it, button) }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    @Test
    fun packsFilledInTheManagerSwitchThereAndBindFromTheCentre() = BackendStub().use { backend ->
        PromoPaidQuotaFront(backend).use { front ->
            runBlocking {
                val login = BossBackendClient().login(front.baseUrl, "13800000021", "secret1").getOrThrow()
                BossBackendSettingsStore(activity).apply { saveBaseUrl(front.baseUrl); saveLoginSession(login.token, login.accountId) }
                DirectorBasicSettingsStore(activity).saveSettings(DirectorBasicSettings(configId = "cfg-sw", voiceId = "warm_female"))
                // The cold-scene module is built from a config with an empty role.
                DirectorTtsModuleStore(activity).saveModules("cfg-sw", listOf(DirectorTtsModuleDefaults.buildColdSceneModule(config("cfg-sw", ""))))
            }
            val screen = show { ColdSpeechPackManagerScreen(configId = "cfg-sw", onBack = {}) }
            // Each pack: created, switched to while empty, then filled with lines whose audio is generated.
            listOf("甲包", "乙包").forEach { name ->
                screen.dialog("新建话术包", name)
                screen.waitFor("$name created") { screen.texts().any { it.startsWith("备用话术包：$name") } }
                screen.click("切换此包")
                screen.waitFor("$name in use") { screen.texts().any { it.startsWith("✓ 当前使用：$name") } }
                screen.dialog("导入文字", "${name}的第一句冷场话术\n${name}的第二句冷场话术")
                // Both lines of the dialog text, separated by \n, must be imported and have fixed
                // audio generated, which gives 2 and 2.
                screen.waitFor("$name filled") { screen.texts().any { it.startsWith("已导入 2 条，自动生成固定音频成功 2 条") } }
                screen.waitFor("$name audio") { screen.texts().any { it.startsWith("✓ 当前使用：$name（音频 2/2）") } }
            }

            // Positional arguments: the config id, module key "cold_scene", false and three
            // callbacks.
            val center = show { SpeechPackCenterScreen("cfg-sw", "cold_scene", false, {}, {}, {}) }
            center.waitFor("both packs") { center.texts().containsAll(listOf("甲包", "乙包")) }
            // Each card counts the pack's imported lines.
            center.waitFor("their counts") { center.texts().count { it.startsWith("共 2 条") } == 2 && "cold_scene 2 条" in center.texts() }
            center.clickIn("甲包", "绑定到方案")
            // Binding 甲包 reaches exactly one module.
            center.waitFor("甲包 bound") { "已把“甲包”绑定到 1 个模块。" in center.texts() }
            val pack = runBlocking { SpeechPackStore(activity).packsFlow.first() }.single { it.packName == "甲包" }
            // Only the entries that belong to 甲包 are kept; the entries of 乙包 share the same config
            // and module.
            val lines = runBlocking { ScriptEntryStore(activity).entriesFor("cfg-sw", "cold_scene") }.filter { it.packId == pack.id }
            val cold = runBlocking { DirectorTtsModuleStore(activity).modulesFlow("cfg-sw").first() }.single { it.moduleKey == "cold_scene" }
            // The module's item ids, in order, must equal 甲包's entry ids sorted by sortOrder.
            assertEquals(lines.sortedBy { it.sortOrder }.map { it.entryId }, cold.items.map { it.id })

            // 补全音频 speaks the bound pack's lines again in the pack's own voice, not the config's.
            runBlocking { SpeechPackStore(activity).savePack(pack.copy(voiceId = "default_male", voiceName = "标准男声")) }
            // Deleting the audio files leaves 补全音频 lines without audio to generate.
            lines.forEach { File(it.localAudioPath).delete() }
            val manager = show { ColdSpeechPackManagerScreen(configId = "cfg-sw", onBack = {}) }
            manager.waitFor("甲包 in use") { manager.texts().any { it.startsWith("✓ 当前使用：甲包") } && "补全音频" in manager.texts() }
            manager.click("补全音频")
            manager.waitFor("audio filled") { manager.texts().any { it.startsWith("已完成 2/2 条音频生成") } }
            val filled = runBlocking { ScriptEntryStore(activity).entriesFor("cfg-sw", "cold_scene") }.filter { it.packId == pack.id }
            // The voice id is read as the part of voiceConfigHash before the first '|', and both
            // lines must show default_male.
            assertEquals(listOf("default_male", "default_male"), filled.map { it.voiceConfigHash.substringBefore('|') })
        }
    }
}
