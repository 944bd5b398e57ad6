/*
 * Tests ContentFactoryScreen against a BackendStub. The test logs in, creates the formal config
 * "cfg-cf" at the backend, and saves the session in the same settingsStore instance that is handed
 * to the screen. It then types a product name and price, saves them, and generates content assets.
 * It checks the texts for a milestone id beginning "ms-" and a skill id beginning "skill-cfg-cf-".
 */
package com.belnerel.liveassistant.packs

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.snapshots.Snapshot
import com.belnerel.liveassistant.ComposeScreen
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.dto.BossFormalDirectorConfigRequest
import com.belnerel.liveassistant.ui.director.ContentFactoryScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub

/** Its own class (and JVM): the backend settings DataStore of an earlier test in the same JVM is not re-read here. */
@RunWith(RobolectricTestRunner::class)
class ContentFactoryScreenTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val settingsStore = BossBackendSettingsStore(activity)

    private fun ComposeScreen.waitFor(what: String, done: () -> Boolean) {
        repeat(500) { if (done()) return; Snapshot.sendApplyNotifications(); idle(16); Thread.sleep(20) }
        error("timed out waiting for $what; texts: ${texts()}")
    }

    @Test
    fun contentFactoryProductIsAddedAndItsContentGenerated() = BackendStub().use { backend ->
        val client = BossBackendClient()
        val url = backend.baseUrl.removeSuffix("/api")
        runBlocking {
            val login = client.login(url, "13800000002", "secret1").getOrThrow()
            client.createFormalDirectorConfig(url, login.token, BossFormalDirectorConfigRequest(
                "draft-cf", "cfg-cf", "王记茶叶", "早场", "", 1.0, 1.0, 1.0, "", false,
                profile = emptyMap(), modules = emptyMap())).getOrThrow()
            settingsStore.saveBaseUrl(backend.baseUrl)
            settingsStore.saveLoginSession(login.token, login.accountId)
        }
        activity.setContent { ContentFactoryScreen(settingsStore = settingsStore, configId = "cfg-cf", deviceId = 0, onBack = {}) }
        val screen = ComposeScreen(activity.window.decorView)
        // Waits for the save button so the typing below hits a composed form.
        screen.waitFor("the form") { "保存商品资料" in screen.texts() }
        // Field 0 takes the product name and field 1 the price; the saved product then shows as
        // "古树普洱 199元".
        screen.type(0, "古树普洱")
        screen.type(1, "199元")
        screen.click("保存商品资料")
        screen.waitFor("the product") { screen.texts().any { it.startsWith("古树普洱 199元") } }

        screen.click("生成内容资产")
        // The completion text starts with a milestone id prefixed "ms-".
        screen.waitFor("the artifacts") { screen.texts().any { it.startsWith("生成完成：里程碑 ms-") } }
        // The skill id contains the config id, "skill-cfg-cf-".
        assertTrue(screen.texts().any { it.contains("Skill skill-cfg-cf-") })
    }
}
