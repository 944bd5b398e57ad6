/*
 * Opens centres of 我的 from the full app shell and checks what each writes: the exported config
 * package, the audio tasks, the generated modules, and the voice preview with its back navigation.
 * MineCentreHarness sets the backend URL and puts one fixed config into the catalog, composes
 * BossLiveAssistantApp, taps 我的 until the wanted row shows, then taps that row. Each subclass
 * first seeds the stores its centre reads. Expected values come from the same
 * DirectorTtsModuleDefaults and DirectorTtsAudioTaskFactory calls, so the screen's output is
 * compared with what those builders produce for this config.
 */
package com.belnerel.liveassistant.ui.director

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.belnerel.liveassistant.BossLiveAssistantApp
import com.belnerel.liveassistant.ComposeScreen
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.DirectorConfigCatalogStore
import com.belnerel.liveassistant.data.local.DirectorConfigRecord
import com.belnerel.liveassistant.data.local.DirectorTtsModuleStore
import com.belnerel.liveassistant.data.local.TtsAudioTaskStore
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.TtsAudioStatus
import com.belnerel.liveassistant.domain.tts.DirectorTtsAudioTaskFactory
import com.belnerel.liveassistant.domain.tts.DirectorTtsModuleDefaults
import com.belnerel.liveassistant.domain.model.ApiModeSettings
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import stubs.BackendStub

/**
 * The centres of 我的 that work on the current config (config package, audio tasks, tools) and the voice library,
 * opened from the shell.
 * One test per class (and JVM): a third shell composed in one JVM stopped recomposing.
 */
abstract class MineCentreHarness {
    private val backend = BackendStub()
    protected val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    /**
     * The config's only cold-scene line is 冷场一; the package and the audio tasks are checked for
     * that line.
     */
    protected val config = DirectorConfig(
        "5b0c3f4e-8d0a-4f61-9c2e-7a1d2b3c4d5e", "导出配置", "导出直播间", "小黄车卖货", "角色", emptyList(), emptyList(),
        listOf("冷场一"), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), "", 1L, 1L
    )

    @After
    fun tearDown() = backend.close()

    // DataStore writes finish on its own threads; the main looper is run until the screen shows the result.
    protected fun ComposeScreen.waitFor(what: String, done: () -> Boolean) {
        // Up to 500 rounds of idling plus a 20 ms sleep, so at least 10 seconds before failing
        // with the visible texts.
        repeat(500) { if (done()) return; idle(16); Thread.sleep(20) }
        error("timed out waiting for $what; texts: ${texts()}")
    }

    /** The current config in the catalog, the app's shell, 我的, then the row [title]. */
    protected fun openFromMine(title: String): ComposeScreen {
        // Both writes finish before setContent, so the shell's first read finds the backend URL
        // and the config.
        runBlocking {
            BossBackendSettingsStore(activity).saveBaseUrl(backend.baseUrl)
            DirectorConfigCatalogStore(activity).upsert(DirectorConfigRecord(config.id, config))
        }
        activity.setContent { BossLiveAssistantApp(pendingShareText = "", onPendingShareConsumed = {}) }
        val screen = ComposeScreen(activity.window.decorView).also { it.idle() }
        // Taps 我的 on every round until the row title shows, so a tap made before the shell was
        // ready is repeated.
        screen.waitFor(title) { screen.click("我的"); title in screen.texts() }
        screen.click(title)
        return screen
    }

    /** Clicks [text] once its button is enabled (it waits for the config and its modules). */
    protected fun ComposeScreen.clickWhenEnabled(text: String) = waitFor(text) { runCatching { click(text) }.isSuccess }
}

@RunWith(RobolectricTestRunner::class)
class ConfigPackageCenterScreenTest : MineCentreHarness() {
    @Test
    fun exportedPackageHoldsTheConfigFiles() {
        // Default modules for this config, saved so the centre has modules to count and package.
        val modules = DirectorTtsModuleDefaults.buildDefaultModules(config)
        val audio = File(activity.filesDir, "cold.mp3").apply { writeBytes(ByteArray(600)) }
        runBlocking {
            DirectorTtsModuleStore(activity).saveModules(config.id, modules)
            // Only the first task is kept, marked SUCCESS and pointed at a 600-byte file, so the
            // package has one finished audio file to include.
            val tasks = DirectorTtsAudioTaskFactory.buildFixedAudioTasks(config.id, config.configName, modules, ApiModeSettings())
            TtsAudioTaskStore(activity).saveTasks(tasks.take(1).map { it.copy(filePath = audio.path, status = TtsAudioStatus.SUCCESS) })
        }
        val center = openFromMine("配置包导出")
        // Waits for the centre to show the saved module count before exporting.
        center.waitFor("modules") { center.texts().any { "导播模块：${modules.size} 个" in it } }
        center.click("导出配置包")
        center.waitFor("export") { "复制导出路径" in center.texts() }

        // Looks in boss_live_config_packages under the external documents directory, or filesDir
        // when there is none; single() needs exactly one package file there.
        val zip = File(activity.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS) ?: activity.filesDir, "boss_live_config_packages")
            .listFiles()!!.single()
        // Drops each entry name up to its first slash, so files are keyed by their path inside the
        // package's top folder, such as audio/name.mp3; each value is the entry's bytes read as a
        // string.
        val files = ZipFile(zip).use { z -> z.entries().toList().associate { it.name.substringAfter('/') to String(z.getInputStream(it).readBytes()) } }
        assertTrue(files.keys.containsAll(listOf("manifest.json", "config.json", "dynamic_modules.json", "keyword_reply.json")))
        assertTrue(files.getValue("cold_scene_texts.txt").contains("冷场一"))
        assertTrue(files.keys.any { it.startsWith("audio/") && it.endsWith(".mp3") })
    }
}

@RunWith(RobolectricTestRunner::class)
class TtsAudioCenterScreenTest : MineCentreHarness() {
    @Test
    fun audioCentreBuildsTasksFromTheCurrentConfigsModules() {
        val modules = DirectorTtsModuleDefaults.buildDefaultModules(config)
        runBlocking { DirectorTtsModuleStore(activity).saveModules(config.id, modules) }
        val center = openFromMine("音频任务与音频包")
        center.clickWhenEnabled("按当前导播模块生成音频任务")
        // Tasks are compared as ordered (configId, moduleKey, text) triples, so the other fields a
        // task carries do not affect the match.
        val expected = DirectorTtsAudioTaskFactory.buildFixedAudioTasks(config.id, config.configName, modules, ApiModeSettings())
            .map { Triple(it.configId, it.moduleKey, it.text) }
        // Reads the task store afresh each round until it equals the expected list.
        center.waitFor("tasks") {
            runBlocking { TtsAudioTaskStore(activity).tasksFlow.first() }.map { Triple(it.configId, it.moduleKey, it.text) } == expected
        }
        // The single cold-scene line must become a cold_scene task.
        assertTrue(expected.contains(Triple(config.id, "cold_scene", "冷场一")))
        assertTrue("正式固定话术" in center.texts())
    }
}

@RunWith(RobolectricTestRunner::class)
class DirectorToolCenterScreenTest : MineCentreHarness() {
    @Test
    fun toolCentreBuildsTheCurrentConfigsModules() {
        val center = openFromMine("生成工具")
        center.clickWhenEnabled("生成导播模块")
        // The toast text signals that generation finished; the modules are read only after it.
        center.waitFor("modules") { ShadowToast.getTextOfLatestToast() == "模块和任务已生成" }

        val modules = runBlocking { DirectorTtsModuleStore(activity).modulesFlow(config.id).first() }
        // Only the module keys and their order are compared with the defaults.
        assertEquals(DirectorTtsModuleDefaults.buildDefaultModules(config).map { it.moduleKey }, modules.map { it.moduleKey })
    }
}

@RunWith(RobolectricTestRunner::class)
class VoiceLibraryFromMineTest : MineCentreHarness() {
    @Test
    fun voiceLibraryOpensFromMinePreviewsAVoiceAndItsBackReturnsThere() {
        val played = mutableListOf<ByteArray>()
        // Each time the player asks for media info, the bytes of the preview file it was given are
        // recorded.
        ShadowMediaPlayer.setMediaInfoProvider {
            // single() fails unless exactly one tts_preview_ file sits in the cache when playback
            // starts.
            played += activity.cacheDir.listFiles().orEmpty().single { it.name.startsWith("tts_preview_") }.readBytes()
            // 200 ms of playback after a 10 ms preparation, so the preview ends and 试听中 goes away.
            ShadowMediaPlayer.MediaInfo(200, 10)
        }
        val library = openFromMine("音色中心")
        library.waitFor("the library") { library.layout(); "试听" in library.texts() }
        // The first row is Cherry: the player is handed its bundled tone (plus the playback tail's silence).
        library.click("试听")
        library.waitFor("the preview's end") { played.isNotEmpty() && "试听中" !in library.texts() }
        val bundled = activity.assets.open("voice_previews/Cherry.wav").use { it.readBytes() }
        // Skips the first 44 bytes, the standard WAV header, whose size fields change once silence
        // is appended, and compares the rest up to the bundled file's length; what the player got
        // beyond that length is the silence.
        assertTrue(played.single().copyOfRange(44, bundled.size).contentEquals(bundled.copyOfRange(44, bundled.size)))
        assertTrue("试听播放失败" !in library.texts())
        // The library's own back button must return to 我的, shown by its 音色中心 row.
        library.click("返回")
        library.waitFor("我的") { "音色中心" in library.texts() }
        library.click("音色中心")
        library.waitFor("the library again") { library.texts().any { it.startsWith("音色库（") } }
        // System back must do the same as 返回.
        activity.onBackPressedDispatcher.onBackPressed()
        library.waitFor("我的 again") { "音色中心" in library.texts() }
    }
}
