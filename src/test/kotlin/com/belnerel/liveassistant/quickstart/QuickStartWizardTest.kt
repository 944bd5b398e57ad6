/*
 * Drives QuickStartV1Screen through every step against the BackendStub backend, then checks the
 * result in three places. The test logs in with BossBackendClient and writes the base URL and
 * session into BossBackendSettingsStore before composing, so the screen works against the same
 * backend. It types the facts, recognises a room from a pasted link, steps back once with system
 * back, picks a voice and generates a plan. The config id handed to onGoDirectorConfig then keys
 * the lookups in DirectorConfigCatalogStore, DirectorBasicSettingsStore and the backend's config
 * snapshot, which is polled because the test does not assume it is there at once.
 */
package com.belnerel.liveassistant.quickstart

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.belnerel.liveassistant.ComposeScreen
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.DirectorBasicSettingsStore
import com.belnerel.liveassistant.data.local.DirectorConfigCatalogStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.ui.mine.QuickStartV1Screen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub

@RunWith(RobolectricTestRunner::class)
class QuickStartWizardTest {
    private val backend = BackendStub()
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @After
    fun tearDown() {
        backend.close()
    }

    private fun ComposeScreen.await(text: String) {
        // Polls up to 400 times, sleeping 20 ms each round besides idling the UI, so a text that
        // never appears fails after at least 8 seconds with every visible text in the message. A
        // substring match is enough, so a label that holds the awaited text inside longer wording
        // also passes.
        repeat(400) { if (texts().any { text in it }) return; idle(20); Thread.sleep(20) }
        error("never showed '$text'; texts: ${texts()}")
    }

    @Test
    fun wizardSavesAConfigWhoseScriptsCarryTheFactsEntered() {
        val baseUrl = backend.baseUrl
        // The login and the saved base URL and session are in place before setContent, so the
        // screen starts with them already stored.
        val login = runBlocking { BossBackendClient().login(baseUrl, "13800000009", "secret1").getOrThrow() }
        runBlocking {
            BossBackendSettingsStore(activity).apply { saveBaseUrl(baseUrl); saveLoginSession(login.token, login.accountId) }
        }
        var opened = ""
        val screen = ComposeScreen(activity.window.decorView)
        // opened receives the id of the saved config; every assertion below finds its record by
        // that id.
        activity.setContent { QuickStartV1Screen(onBack = {}, onGoDirectorConfig = { opened = it }) }
        screen.await("直播场景")
        // roomName, audienceName, then the cart product: name, linkNo, priceSpec, sellingPoints.
        screen.type(0, "春茶专场")
        // Indices 1 (audienceName) and 3 (linkNo) stay empty; the assertions only look for the
        // product name and the price text.
        screen.type(2, "明前龙井")
        screen.type(4, "128元一罐250克")
        screen.type(5, "明前采摘手工炒制")
        screen.click("下一步")
        // The room id 7654321 is taken from the pasted link; the await below confirms recognition
        // before moving on.
        screen.type(0, "春茶专场 https://live.douyin.com/7654321")
        screen.click("识别直播间")
        screen.await("直播间ID：7654321")
        screen.click("下一步")
        // System back goes one step back, as 上一步 does.
        activity.onBackPressedDispatcher.onBackPressed()
        // Back on the link step the recognise button shows again, so the two 下一步 taps that follow
        // reach the voice step.
        screen.await("识别直播间")
        screen.click("下一步")
        screen.click("下一步")
        screen.await("温柔女声")
        screen.click("温柔女声")
        screen.click("下一步")
        screen.click("一键生成方案")
        screen.await("导播方案已生成")
        screen.click("去导播配置查看")

        // single() fails unless exactly one catalog record has the id passed to
        // onGoDirectorConfig.
        val record = runBlocking { DirectorConfigCatalogStore(activity).recordsFlow.first() }.single { it.configId == opened }
        assertTrue(record.config.roleDescription, "明前龙井" in record.config.roleDescription)
        assertTrue(record.config.coldSceneTexts.any { "128元一罐250克" in it })
        // Exactly 50 cold-scene lines are expected locally; the backend's COLD count below must
        // match it.
        assertEquals(50, record.config.coldSceneTexts.size)
        val basic = runBlocking { DirectorBasicSettingsStore(activity).settingsFlow.first() }.single { it.configId == opened }
        // Voice and room id are compared as one pair, so a failure shows both values.
        assertEquals("warm_female" to "7654321", basic.voiceId to basic.liveRoomId)
        // The quick start's report makes its lines the backend config's script items.
        fun coldItems() = runBlocking { BossBackendClient().formalDirectorConfigSnapshot(baseUrl, login.token, opened) }.getOrNull()?.scriptItems.orEmpty().count { it.moduleType == "COLD" }
        // Polls up to 400 times at 20 ms until the backend snapshot holds 50 COLD items; a failed
        // snapshot call counts as zero through getOrNull and orEmpty. The assertion after it
        // reports the last count if it never gets there.
        run { repeat(400) { if (coldItems() == 50) return@run; Thread.sleep(20) } }
        assertEquals(50, coldItems())
    }
}
