/*
 * Tests CustomerSceneModulePanel for the closing-deal module against BackendStub. A line added
 * there must end up as an URGENCY script item in the backend config, and its audio is either
 * generated or refused for quota. addPromoLine logs in, stores the session and basic settings,
 * creates formal config cfg-1 on the backend, renders the panel over the module state and saves
 * one line. The two tests differ only in whether requests go through PromoPaidQuotaFront, which
 * answers quota reserve and commit with OK, or straight to the backend.
 */
package com.belnerel.liveassistant.director

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import com.belnerel.liveassistant.ComposeScreen
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.DirectorBasicSettingsStore
import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.dto.BossFormalDirectorConfigRequest
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleType
import com.belnerel.liveassistant.ui.director.CustomerSceneModulePanel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub

@RunWith(RobolectricTestRunner::class)
class PromoSceneTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val screen by lazy { ComposeScreen(activity.window.decorView) }
    /**
     * Starts with no items; the panel's update callback replaces it, and the tests read the items
     * from here.
     */
    private val module = mutableStateOf(DirectorTtsModuleConfig("closing_deal", "促单话术", DirectorTtsModuleType.FIXED_AUDIO))
    private val client = BossBackendClient()

    /**
     * Each try idles the screen and then checks, up to 500 tries 20 ms apart; on timeout the error
     * lists the screen's texts, showing what was displayed instead.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(500) {
            screen.idle()
            if (condition()) return
            Thread.sleep(20)
        }
        error("timed out waiting for $what; texts: ${screen.texts()}")
    }

    /** Signs in at [baseUrl], opens the promo panel of config cfg-1 and adds one promo line. */
    private fun addPromoLine(baseUrl: String): BossBackendSettings {
        val login = runBlocking { client.login(baseUrl, "13800000000", "secret1").getOrThrow() }
        // Only the base URL and token are set, which is all that the panel and backendPromos are
        // given here.
        val settings = BossBackendSettings(baseUrl = baseUrl, token = login.token)
        runBlocking {
            BossBackendSettingsStore(activity).apply { saveBaseUrl(baseUrl); saveLoginSession(login.token, login.accountId) }
            DirectorBasicSettingsStore(activity).saveSettings(DirectorBasicSettings(configId = "cfg-1", voiceId = "default_female"))
            // Creating cfg-1 on the backend gives backendPromos a config snapshot to read.
            client.createFormalDirectorConfig(baseUrl, login.token, BossFormalDirectorConfigRequest(
                "draft-1", "cfg-1", "", "直播间", "default_female", 1.0, 1.0, 1.0, "", false, null, emptyMap(), emptyMap(),
            )).getOrThrow()
        }
        activity.setContent {
            CustomerSceneModulePanel(module.value, "cfg-1", settings, FixedModuleAudioGenerationRepository(activity), { module.value = it }, {})
        }
        screen.idle()
        screen.click("添加促单话术")
        screen.type(0, "今天下单立减二十元")
        // Returns right after the click, while the save and generation finish later, so the tests
        // wait on their results.
        screen.click("保存并生成")
        return settings
    }

    /**
     * Keeps only the texts of URGENCY items in the backend snapshot of cfg-1, so the line is
     * checked by what the backend stores.
     */
    private fun backendPromos(settings: BossBackendSettings) = runBlocking {
        client.formalDirectorConfigSnapshot(settings.baseUrl, settings.token, "cfg-1").getOrThrow()
    }.scriptItems.filter { it.moduleType == "URGENCY" }.map { it.text }

    @Test
    fun promoLineIsAddedWithItsGeneratedAudio() {
        BackendStub().use { backend ->
            PromoPaidQuotaFront(backend).use { front ->
                val settings = addPromoLine(front.baseUrl)
                // singleOrNull keeps the wait going while there are zero items, and
                // needsFixedAudio turning false marks the line's audio as made.
                waitFor("the promo's audio") { module.value.items.singleOrNull()?.needsFixedAudio == false }
                assertEquals("今天下单立减二十元", module.value.items.single().text)
                assertEquals(listOf("今天下单立减二十元"), backendPromos(settings))
                // The row's label is expected to change to the regenerate-voice wording once it
                // has audio.
                waitFor("the row's audio label") { "重新生成语音" in screen.texts() }
            }
        }
    }

    @Test
    fun promoTextIsKeptWhenItsAudioIsRefusedForLackOfQuota() {
        BackendStub().use { backend ->
            val settings = addPromoLine(backend.baseUrl.removeSuffix("/api"))
            // The text is still saved, and the message reports one failed audio that can be
            // retried on the item.
            waitFor("the refusal") { "文字已保存，1 条音频生成失败，可在条目上重试" in screen.texts() }
            // needsFixedAudio stays true, leaving the item marked for a later retry.
            assertTrue(module.value.items.single().needsFixedAudio)
            assertEquals(listOf("今天下单立减二十元"), backendPromos(settings))
        }
    }
}
