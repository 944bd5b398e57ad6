/*
 * Checks fixed-audio generation at two levels under Robolectric. The first test runs
 * FixedAudioGenerationBlock end to end against a backend reached through PromoPaidQuotaFront. The
 * second checks the trailing-silence trim that AudioMergeUtil applies to a raw stereo file. The UI
 * test first logs in and stores the session and a config with a voice. It then renders the block
 * over a Compose state list whose save callback swaps in the saved module by key, so the
 * assertions can read both the screen and the state the block reported back.
 */
package com.belnerel.liveassistant.director

import android.media.MediaFormat
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import com.belnerel.liveassistant.ComposeScreen
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.DirectorBasicSettingsStore
import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.DirectorTtsItemMode
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleType
import com.belnerel.liveassistant.ui.director.FixedAudioGenerationBlock
import com.belnerel.liveassistant.ui.live.AudioMergeUtil
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import stubs.BackendStub

@RunWith(RobolectricTestRunner::class)
class FixedAudioTest {
    /**
     * JUnit creates one instance per test method, so each test gets its own activity, and both the
     * stores and the rendered content hang off this context.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    /**
     * Lazy, so the decor view is wrapped only when first touched: after setContent in the UI test,
     * and never in the trim test.
     */
    private val screen by lazy { ComposeScreen(activity.window.decorView) }

    @Test
    fun fixedAudioIsGeneratedForAModulesItems() {
        // The front answers script-generation reserve and commit itself with status OK and
        // forwards every other request to the backend, so generation here is not refused for
        // quota.
        BackendStub().use { backend ->
            PromoPaidQuotaFront(backend).use { front ->
                val login = runBlocking { BossBackendClient().login(front.baseUrl, "13800000000", "secret1").getOrThrow() }
                runBlocking {
                    // The stored base URL is the front's, so requests the app makes from this
                    // session also pass through its quota answers.
                    BossBackendSettingsStore(activity).apply { saveBaseUrl(front.baseUrl); saveLoginSession(login.token, login.accountId) }
                    // The config id matches the cfg-1 passed to the block below, and the settings
                    // carry a voice id.
                    DirectorBasicSettingsStore(activity).saveSettings(DirectorBasicSettings(configId = "cfg-1", voiceId = "warm_female"))
                }
                // Two FIXED_AUDIO items with ids cold-0 and cold-1, which is why the completion
                // message expects 2 successes.
                val items = listOf("欢迎来到直播间", "点点关注不迷路").mapIndexed { i, text ->
                    DirectorTtsModuleItem("cold-$i", DirectorTtsItemMode.FIXED_AUDIO, text = text)
                }
                val modules = mutableStateOf(listOf(DirectorTtsModuleConfig("cold_scene", "冷场", DirectorTtsModuleType.FIXED_AUDIO, items = items)))
                activity.setContent {
                    // The callback replaces only the module whose moduleKey matches the saved one,
                    // keeping the list's length, so single() below still holds.
                    FixedAudioGenerationBlock("cfg-1", modules.value, FixedModuleAudioGenerationRepository(activity)) { saved ->
                        modules.value = modules.value.map { if (it.moduleKey == saved.moduleKey) saved else it }
                    }
                }
                screen.idle()
                screen.click("一键生成固定音频")
                // Polls up to 500 times with 20 ms sleeps, about ten seconds plus idle time; once
                // the message shows, the remaining iterations do nothing. A timeout does not fail
                // here but in the assertion below.
                repeat(500) { if ("固定音频生成完成：成功 2 条" !in screen.texts()) { Thread.sleep(20); screen.idle() } }
                // Picking the text by its prefix makes a wrong success count show in the failure;
                // if no such text exists at all, first throws instead.
                assertEquals("固定音频生成完成：成功 2 条", screen.texts().first { it.startsWith("固定音频生成完成") })
                // Both items report needsFixedAudio false in the module handed back through the
                // save callback.
                assertEquals(listOf(false, false), modules.value.single().items.map { it.needsFixedAudio })
                // Each generated row is expected to carry its own generated label, two in all.
                assertEquals(2, screen.texts().count { it == "已生成" })
            }
        }
    }

    /**
     * Worked numbers: 16000 frames of two channels at 8000, then 8000 silent frames of two
     * channels, make 48000 shorts or 96000 bytes. Only the loud second should remain in the
     * written WAV.
     */
    @Test
    fun downloadedStereoAudioIsTrimmedToMonoOfItsOwnLength() {
        // The trim that each downloaded fixed audio gets: one second of loud stereo at 16 kHz, then half a second of silence.
        val samples = ShortArray(16000 * 2) { 8000 } + ShortArray(8000 * 2)
        // Each short is written as two little-endian bytes through the short view, which writes
        // into the same backing array that array() returns.
        val bytes = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(samples) }.array()
        val source = File(activity.cacheDir, "stereo.raw").apply { writeBytes(bytes) }
        // Robolectric's MediaExtractor shadow serves these same bytes as one raw 16 kHz
        // two-channel track for the data source of that file's path.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(source.absolutePath), MediaFormat.createAudioFormat("audio/raw", 16000, 2), bytes)
        // The !! fails the test if trimTrailingSilenceToWav returns null. In a canonical 44-byte
        // WAV header, offset 28 holds the byte rate and offset 40 holds the data size.
        val wav = ByteBuffer.wrap(File(AudioMergeUtil.trimTrailingSilenceToWav(source, activity.cacheDir)!!).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // The data chunk's size over the header's byte rate: how long the written file plays.
        assertEquals(1.0, wav.getInt(40).toDouble() / wav.getInt(28), 0.01)
    }
}
