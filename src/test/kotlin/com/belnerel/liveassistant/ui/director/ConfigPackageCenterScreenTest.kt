package com.belnerel.liveassistant.ui.director

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import com.belnerel.liveassistant.ComposeScreen
import com.belnerel.liveassistant.data.local.DirectorConfigStore
import com.belnerel.liveassistant.data.local.DirectorTtsModuleStore
import com.belnerel.liveassistant.data.local.TtsAudioTaskStore
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.TtsAudioStatus
import com.belnerel.liveassistant.domain.tts.DirectorTtsAudioTaskFactory
import com.belnerel.liveassistant.domain.tts.DirectorTtsModuleDefaults
import com.belnerel.liveassistant.domain.model.ApiModeSettings
import com.belnerel.liveassistant.ui.exporter.ConfigPackageCenterScreen
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The 直播配置 tab's package page: a config exported as a ZIP with its files, driven through its semantics tree. */
@RunWith(RobolectricTestRunner::class)
class ConfigPackageCenterScreenTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    private fun show(content: @Composable () -> Unit): ComposeScreen {
        activity.setContent { content() }
        return ComposeScreen(activity.window.decorView).also { it.idle() }
    }

    // DataStore writes finish on its own threads; the main looper is run until the screen shows the result.
    private fun ComposeScreen.waitFor(what: String, done: () -> Boolean) {
        repeat(500) { if (done()) return; idle(); Thread.sleep(20) }
        error("timed out waiting for $what; texts: ${texts()}")
    }

    @Test
    fun exportedPackageHoldsTheConfigFiles() {
        val config = DirectorConfig(
            "cfg-pkg", "导出配置", "导出直播间", "小黄车卖货", "角色", emptyList(), emptyList(),
            listOf("冷场一"), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), "{}", 1L, 1L
        )
        val modules = DirectorTtsModuleDefaults.buildDefaultModules(config)
        val audio = File(activity.filesDir, "cold.mp3").apply { writeBytes(ByteArray(600)) }
        runBlocking {
            DirectorConfigStore(activity).saveCurrentConfig(config)
            DirectorTtsModuleStore(activity).saveModules(config.id, modules)
            val tasks = DirectorTtsAudioTaskFactory.buildFixedAudioTasks(config.id, config.configName, modules, ApiModeSettings())
            TtsAudioTaskStore(activity).saveTasks(tasks.take(1).map { it.copy(filePath = audio.path, status = TtsAudioStatus.SUCCESS) })
        }
        val center = show { ConfigPackageCenterScreen(onBackToDirectorConfig = {}) }
        center.waitFor("config loaded") { center.texts().any { it.contains("配置名称：导出配置") } }

        center.click("导出配置包")
        center.waitFor("export") { "复制导出路径" in center.texts() }

        val zip = File(activity.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS) ?: activity.filesDir, "boss_live_config_packages")
            .listFiles()!!.single()
        val names = ZipFile(zip).use { z -> z.entries().toList().map { it.name.substringAfter('/') } }
        assertTrue(names.containsAll(listOf("manifest.json", "config.json", "dynamic_modules.json", "keyword_reply.json")))
        assertTrue(names.any { it.startsWith("audio/") && it.endsWith(".mp3") })
    }
}
