/*
 * Builds a config with two cold-scene lines and one welcome template, derives its audio tasks and
 * default modules, marks only the first task's audio ready, and checks the ZIP that
 * ConfigPackageExporter writes. The counts of 1 ready and 3 total follow from that setup. The
 * expected entry list shows that only the ready audio file is packed.
 */
package com.belnerel.liveassistant.domain

import com.belnerel.liveassistant.domain.export.ConfigPackageExporter
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.TtsAudioStatus
import com.belnerel.liveassistant.domain.tts.DirectorTtsModuleDefaults
import com.belnerel.liveassistant.domain.tts.TtsAudioTaskFactory
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A config exports as a ZIP: texts, manifests, module JSON and the audio files that exist. */
@RunWith(RobolectricTestRunner::class)
class ConfigPackageExportTest {
    @Test
    fun zipHoldsTextsManifestsModulesAndReadyAudio() {
        val context = RuntimeEnvironment.getApplication()
        // The lists with content sit in the cold-scene and welcome slots, the same positions
        // QuickStartModulesTest fills with those texts.
        val config = DirectorConfig(
            "c1", "配置一", "测试间", "小黄车卖货", "", emptyList(), emptyList(),
            listOf("冷场一", "冷场二"), emptyList(), listOf("欢迎{name}来到直播间。"), emptyList(), emptyList(), emptyList(),
            "{}", 7L, 7L
        )
        // Only the file's presence and path matter to the assertions.
        val audio = File(context.filesDir, "cold.mp3").apply { writeBytes(ByteArray(600)) }
        // Three tasks are expected, two cold-scene and one welcome; only index 0 gets the file and
        // SUCCESS, and it comes out as cold_scene_001.mp3.
        val tasks = TtsAudioTaskFactory.buildTasks(config, now = 1L).mapIndexed { i, task ->
            if (i == 0) task.copy(filePath = audio.path, status = TtsAudioStatus.SUCCESS) else task
        }
        val modules = DirectorTtsModuleDefaults.buildDefaultModules(config)

        // getOrThrow makes an export failure fail the test with its exception.
        val pkg = ConfigPackageExporter.exportTextPackage(context, config, tasks, modules).getOrThrow()

        val zip = File(pkg.filePath)
        assertEquals(zip.name, pkg.fileName)
        assertEquals(zip.length(), pkg.fileSizeBytes)
        assertEquals(1, pkg.readyAudioCount)
        assertEquals(3, pkg.totalAudioCount)
        // substringAfter('/') drops the leading folder, so names compare relative to the package
        // root, and a name without a slash stays whole.
        val names = ZipFile(zip).use { z -> z.entries().toList().map { it.name.substringAfter('/') }.toSet() }
        // No welcome audio entry is expected because that task has no file.
        assertEquals(
            setOf(
                "manifest.json", "audio_manifest.json", "audio_source_list.txt", "dynamic_modules.json", "keyword_reply.json",
                "cold_scene_texts.txt", "welcome_texts.txt", "config.json", "audio/cold_scene/cold_scene_001.mp3"
            ),
            names
        )
    }
}
