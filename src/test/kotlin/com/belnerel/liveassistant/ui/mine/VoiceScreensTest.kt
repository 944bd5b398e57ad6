/*
 * Tests the voice center and voice settings screens against DirectorBasicSettingsStore. Picking a
 * voice saves it to the entry of the config the screen was given, a preview writes and plays the
 * bundled WAV, and scrolling reaches the clone controls. The clone tests get the entitlement
 * either from BackendStub, with no attempts left, or from PaidEntitlementFront, with one. They
 * feed a WAV in through a picker result and then check ClonedVoiceStore. The shared waitFor idles
 * the screen before each check, because store writes and backend calls finish asynchronously.
 */
package com.belnerel.liveassistant.ui.mine

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.belnerel.liveassistant.ComposeScreen
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.ClonedVoice
import com.belnerel.liveassistant.data.local.ClonedVoiceStore
import com.belnerel.liveassistant.data.local.DirectorBasicSettingsStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.domain.model.AlibabaVoiceCatalog
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.BackendStub
import stubs.PlatformAiVoiceStub
import stubs.PlatformStubBase

@RunWith(RobolectricTestRunner::class)
class VoiceScreensTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    /**
     * Created on first use, which in each test comes after setContent.
     */
    private val screen by lazy { ComposeScreen(activity.window.decorView) }
    private val configStore = DirectorBasicSettingsStore(activity)

    private fun waitFor(what: String, condition: () -> Boolean) {
        // 300 rounds with a 20 ms sleep each give at least 6 s of real time.
        repeat(300) {
            screen.idle()
            if (condition()) return
            Thread.sleep(20)
        }
        error("timed out waiting for $what; texts: ${screen.texts()}")
    }

    private fun voiceCenter(settings: BossBackendSettings) {
        // The picker works on a saved config "cfg-1", stored here with no voice.
        runBlocking { configStore.saveSettings(DirectorBasicSettings(configId = "cfg-1")) }
        activity.setContent { VoiceCenterScreen(settings, "cfg-1", "", VoiceCenterMode.DIRECTOR_FIXED_PICKER) {} }
        screen.idle()
    }

    @Test
    fun selectedVoiceIsSavedToTheConfig() {
        voiceCenter(BossBackendSettings())
        screen.click("选择")
        // Only "cfg-1" is stored, so the first entry is that config.
        waitFor("the saved voice") { runBlocking { configStore.settingsFlow.first() }.first().voiceId.isNotBlank() }
        val saved = runBlocking { configStore.settingsFlow.first() }.single { it.configId == "cfg-1" }
        // The click saves the voice id "Cherry", with "芊悦" as its name, as checked below.
        assertEquals("cfg-1" to "Cherry", saved.configId to saved.voiceId)
        assertEquals("芊悦", saved.voiceName)
        waitFor("the selection shown") { "当前选择" in screen.texts() }
    }

    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun voiceCenterScrollsToItsCloneButtonAndOpensThePanel() {
        ClonedVoiceStore(activity).add(ClonedVoice("clone-1", "我的声音", "model", 1L))
        voiceCenter(BossBackendSettings())
        screen.nodes().first { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
            .config[SemanticsActions.ScrollToIndex].action!!.invoke(2 + AlibabaVoiceCatalog.realtimeSystemVoices.size)
        screen.idle()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        (content.getChildAt(0) as ViewRootForTest).measureAndLayoutForTest()
        screen.idle()
        assertTrue("我的声音 · 克隆" in screen.texts())
        screen.click("＋ 克隆新音色（本账号剩余 0 次）")
        // The click opens the panel, and its toggle then reads "收起克隆新音色".
        assertTrue("收起克隆新音色" in screen.texts())
    }

    @Test
    fun voiceSettingsEditTheConfigTheyAreHanded() {
        runBlocking {
            configStore.saveSettings(DirectorBasicSettings(configId = "cfg-1", voiceId = "clone-1", voiceName = "我的声音"))
            // A second config with no voice checks that the screen edits only the config it is
            // handed.
            configStore.saveSettings(DirectorBasicSettings(configId = "cfg-2"))
        }
        activity.setContent { VoiceSettingsScreen("cfg-1", isQuickStart = false, onBack = {}, onSaved = {}) }
        waitFor("cfg-1's voice") { "当前音色：我的声音" in screen.texts() }
        screen.click("选择")
        screen.click("保存播报设置")
        waitFor("the save") { "播报设置已保存。" in screen.texts() }
        val saved = runBlocking { configStore.settingsFlow.first() }.associate { it.configId to it.voiceId }
        // cfg-1 gets "Cherry" and cfg-2 keeps its empty voice.
        assertEquals(mapOf("cfg-1" to "Cherry", "cfg-2" to ""), saved)
    }

    @Test
    fun previewPlaysTheVoicesBundledFile() {
        // Every source plays for 500 ms.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 10) }
        voiceCenter(BossBackendSettings())
        screen.click("试听")
        // Lists the cache dir again on each call.
        val previews = { activity.cacheDir.listFiles().orEmpty().filter { it.name.startsWith("tts_preview_") } }
        waitFor("the preview file") { previews().isNotEmpty() }
        // Cherry's bundled tone, followed by the playback tail's silence.
        val wav = previews().single().readBytes()
        val bundled = activity.assets.open("voice_previews/Cherry.wav").use { it.readBytes() }
        // The bytes from 44 up to the bundled file's length match. This skips the header, whose
        // size fields the tail changes, and the appended tail lies past that range.
        assertTrue(wav.copyOfRange(44, bundled.size).contentEquals(bundled.copyOfRange(44, bundled.size)))
        assertTrue("试听中" in screen.texts())
        // Playback runs to its end and frees the row for the next preview.
        screen.idle(2_000)
        assertTrue("试听中" !in screen.texts())
    }

    @Test
    fun cloneIsRefusedWhenTheQuotaIsUsedUp() {
        BackendStub().use { backend ->
            val url = backend.baseUrl.removeSuffix("/api")
            val login = runBlocking { BossBackendClient().login(url, "13800000000", "secret1").getOrThrow() }
            val backendStore = BossBackendSettingsStore(activity)
            runBlocking {
                backendStore.saveBaseUrl(url)
                backendStore.saveLoginSession(login.token, "acc-1")
                configStore.saveSettings(DirectorBasicSettings(configId = "cfg-1"))
            }
            activity.setContent { VoiceSettingsScreen("cfg-1", isQuickStart = false, onBack = {}, onSaved = {}) }
            // The quota shown comes from the backend's entitlement: 0 attempts left.
            waitFor("the quota") { "克隆音色（本账号剩余 0 次）" in screen.texts() }
            screen.click("选择录音文件")
            val uri = Uri.parse("content://recordings/read-aloud.wav")
            // The URI is registered after the click but before the picker's result is delivered,
            // which is when the app reads it.
            shadowOf(activity.contentResolver).registerInputStream(
                uri, ByteArrayInputStream(PlatformStubBase.wav(VOICE_CLONE_READING_TEXT, "me")),
            )
            val picked = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(uri))
            waitFor("the refusal") { "克隆次数已用完，请联系运营续购次数包。" in screen.texts() }
            // Nothing is stored after the refusal.
            assertEquals(emptyList<Any>(), ClonedVoiceStore(activity).list())
        }
    }

    @Test
    fun cloneFromAWavFileIsSavedWhenAnAttemptIsLeft() {
        PlatformAiVoiceStub().use { voices ->
            PaidEntitlementFront(voices).use { backend ->
                runBlocking {
                    // The saved base URL and token point the screen at the front.
                    BossBackendSettingsStore(activity).apply { saveBaseUrl(backend.baseUrl); saveLoginSession("token-1", "acc-1") }
                    configStore.saveSettings(DirectorBasicSettings(configId = "cfg-1"))
                }
                activity.setContent { VoiceSettingsScreen("cfg-1", isQuickStart = false, onBack = {}, onSaved = {}) }
                // The front's entitlement gives 1 attempt in total, 0 used.
                waitFor("the quota") { "克隆音色（本账号剩余 1 次）" in screen.texts() }
                // The speaker-consent checkbox has no text of its own.
                screen.nodes().first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
                    .config[SemanticsActions.OnClick].action!!.invoke()
                screen.click("选择录音文件")
                val uri = Uri.parse("content://recordings/read-aloud.wav")
                shadowOf(activity.contentResolver).registerInputStream(
                    uri, ByteArrayInputStream(PlatformStubBase.wav(VOICE_CLONE_READING_TEXT, "me")),
                )
                val picked = shadowOf(activity).nextStartedActivityForResult
                shadowOf(activity).receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(uri))
                waitFor("the clone") { screen.texts().any { it.startsWith("克隆成功") } }
                val saved = ClonedVoiceStore(activity).list().single()
                // The saved voice id is one that the voice stub created.
                assertTrue(voices.clonedVoices.containsKey(saved.voiceId))
                // After the clone, the label reads 0 left.
                assertTrue("克隆音色（本账号剩余 0 次）" in screen.texts())
            }
        }
    }

    /**
     * The one paid exception, set by this test alone: the backend's entitlement answered with one clone attempt
     * left; every other call goes on to the voice service stand-in.
     */
    private class PaidEntitlementFront(private val voices: PlatformAiVoiceStub) : PlatformStubBase() {
        init {
            // Starts serving as soon as it is built, so baseUrl can be used at once.
            start()
        }

        /**
         * Only the entitlement path is answered here, with 1 attempt in total and 0 used.
         */
        override fun handle(call: Call): Reply = if (call.path.endsWith("/account/entitlement")) {
            json(200, JSONObject().put("cloneAttemptsTotal", 1).put("cloneAttemptsUsed", 0))
        } else {
            // The voice stub's handle is called by reflection with access checks lifted, so every
            // other call is answered as PlatformAiVoiceStub itself would answer it.
            PlatformAiVoiceStub::class.java.getDeclaredMethod("handle", Call::class.java)
                .apply { isAccessible = true }.invoke(voices, call) as Reply
        }
    }
}
