/*
 * Drives the config list and the keyword rules page through ComposeScreen on a Robolectric
 * activity, then reads the DataStore-backed stores directly to check what the UI wrote. The
 * waitFor helper polls the screen texts and pushes snapshot changes and idles the main looper
 * between rounds, because store writes land asynchronously. The late-save test sends the app's
 * backend calls through PromoPaidQuotaFront, whose reserve step is held by a semaphore. That lets
 * one group be stopped while another group's audio is still waiting to be generated.
 */
package com.belnerel.liveassistant.ui.director

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import com.belnerel.liveassistant.ComposeScreen
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.DirectorBasicSettingsStore
import com.belnerel.liveassistant.data.local.DirectorConfigCatalogStore
import com.belnerel.liveassistant.data.local.DirectorConfigStore
import com.belnerel.liveassistant.data.local.DirectorTtsModuleStore
import com.belnerel.liveassistant.data.local.TtsAudioTaskStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.director.PromoPaidQuotaFront
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsItemMode
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleType
import com.belnerel.liveassistant.domain.model.TtsAudioStatus
import com.belnerel.liveassistant.domain.tts.DirectorTtsAudioTaskFactory
import com.belnerel.liveassistant.domain.tts.DirectorTtsModuleDefaults
import com.belnerel.liveassistant.domain.model.ApiModeSettings
import com.belnerel.liveassistant.ui.exporter.ConfigPackageCenterScreen
import java.io.File
import java.util.concurrent.Semaphore
import java.util.zip.ZipFile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.BackendStub

// DataStore writes finish on its own threads; the main looper is run until the screen shows the result. State
// written outside composition is applied here, as a test that follows another may find Compose's apply loop idle.
private fun ComposeScreen.waitFor(what: String, done: () -> Boolean) {
    // Each round checks first, so a condition that already holds returns without idling. 500
    // rounds with a 20 ms sleep each give at least 10 s of real time before the error.
    repeat(500) { if (done()) return; Snapshot.sendApplyNotifications(); idle(16); Thread.sleep(20) }
    // The error lists every text on screen, so a failure shows where the screen got stuck.
    error("timed out waiting for $what; texts: ${texts()}")
}

/** The 直播配置 tab: the config list and the rule and package pages it opens, driven through their semantics trees. */
@RunWith(RobolectricTestRunner::class)
class DirectorListScreensTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own activity.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    private fun show(content: @Composable () -> Unit): ComposeScreen {
        activity.setContent { content() }
        // Idling once lets the first composition finish before the test reads or clicks anything.
        return ComposeScreen(activity.window.decorView).also { it.idle() }
    }

    /**
     * Config cards are counted by the "进入" label, so the count is right only while each card shows
     * that label once.
     */
    private fun ComposeScreen.cards() = texts().count { it == "进入" }

    @Test
    fun createCopyAndDeleteAConfig() {
        var opened = ""
        // The callback records the config id that the list hands over when it opens the config
        // center; a non-blank value marks creation as done.
        val list = show { CatalogDirectorConfigListScreen(onOpenDirectorConfigCenter = { opened = it }) }
        list.waitFor("empty list") { "还没有导播方案" in list.texts() }

        list.click("手动创建空白")
        // The create form opens in a dialog, which has its own window, so it needs its own
        // ComposeScreen built from the latest dialog's decor view.
        val sheet = ComposeScreen(ShadowDialog.getLatestDialog().window!!.decorView)
        sheet.type(0, "周末专场")
        sheet.click("创建并进入导播配置中心")
        // Both must hold: the callback ran, and the list re-read the catalog and shows one card.
        list.waitFor("created config") { opened.isNotBlank() && list.cards() == 1 }
        val records = runBlocking { DirectorConfigCatalogStore(activity).recordsFlow.first() }
        // The single stored record carries the same id the list passed to the callback, and the
        // name typed into the form.
        assertEquals(listOf(opened), records.map { it.configId })
        assertEquals("周末专场", records.single().config.configName)

        list.click("更多")
        list.click("复制")
        list.waitFor("copy") { list.cards() == 2 }
        // A copy keeps the source name with the "（副本）" suffix.
        assertTrue(list.texts().any { it.contains("周末专场（副本）") })

        list.click("更多")
        list.click("删除")
        // Deleting brings the list back to one card.
        list.waitFor("delete") { list.cards() == 1 }
    }

    @Test
    fun keywordRuleIsSavedAndReadBack() {
        // The configId scopes the stored modules, and the same "cfg-rules" is used to read them
        // back.
        val rules = show { DirectorRuleManagerScreen(mode = DirectorRuleManagerMode.KEYWORD, configId = "cfg-rules", onBackToDirector = {}) }
        rules.waitFor("editor") { "保存并后台生成固定音频" in rules.texts() }

        // Field 0 takes the keywords, separated by a full-width comma; field 1 takes the reply.
        rules.type(0, "价格，多少钱")
        rules.type(1, "价格在小黄车一号链接")
        rules.click("保存并后台生成固定音频")
        // "第1组" shows once the saved rule is listed as the first group.
        rules.waitFor("saved rule") { "第1组" in rules.texts() }

        val module = runBlocking { DirectorTtsModuleStore(activity).modulesFlow("cfg-rules").first() }
            .single { it.moduleKey == "comment_keyword" }
        val item = module.items.single()
        // The keyword text was split at "，" into two keywords, kept in the typed order.
        assertEquals(listOf("价格", "多少钱"), item.keywords)
        assertEquals("价格在小黄车一号链接", item.replyText)
    }
}

/** The keyword rules page in a JVM of its own: a Compose screen shown after another test's may no longer recompose. */
@RunWith(RobolectricTestRunner::class)
class KeywordRuleLateSaveTest {
    /**
     * Built per test instance, like the activity of the class above.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @Test
    fun groupStoppedWhilePendingAudioGeneratesStaysStopped() = BackendStub().use { backend ->
        val gate = Semaphore(0)
        PromoPaidQuotaFront(backend, reserveGate = gate).use { front ->
            val voiced = File(activity.filesDir, "price.mp3").apply { writeBytes(ByteArray(1024)) }
            runBlocking {
                val login = BossBackendClient().login(front.baseUrl, "13800000031", "secret1").getOrThrow()
                // Saving the front's URL and session sends the screen's generation calls through
                // the front.
                BossBackendSettingsStore(activity).apply { saveBaseUrl(front.baseUrl); saveLoginSession(login.token, login.accountId) }
                DirectorBasicSettingsStore(activity).saveSettings(DirectorBasicSettings(configId = "cfg-late", voiceId = "warm_female"))
                val groups = listOf(
                    DirectorTtsModuleItem("price", DirectorTtsItemMode.KEYWORD_AUDIO, audioPath = voiced.path, keywords = listOf("价格"), replyText = "价格看一号链接"),
                    DirectorTtsModuleItem("ship", DirectorTtsItemMode.KEYWORD_AUDIO, keywords = listOf("发货"), replyText = "四十八小时内发货", sortIndex = 1),
                )
                // Both groups are seeded as one "comment_keyword" module; "ship" has sortIndex 1,
                // after "price".
                DirectorTtsModuleStore(activity).upsertModule("cfg-late", DirectorTtsModuleConfig("comment_keyword", "关键词弹幕回复", DirectorTtsModuleType.KEYWORD_AUDIO, items = groups))
            }
            activity.setContent { DirectorRuleManagerScreen(mode = DirectorRuleManagerMode.KEYWORD, configId = "cfg-late", onBackToDirector = {}) }
            val rules = ComposeScreen(activity.window.decorView)
            // The number of pending items is read off the generate button's label.
            rules.waitFor("groups") { "生成待生成音频（1 条）" in rules.texts() }
            rules.click("生成待生成音频（1 条）")
            // While the second group's audio waits at the quota, the first group is stopped.
            rules.click("停用")
            // Once the stop has taken effect, the group's button reads "启用".
            rules.waitFor("first group stopped") { "启用" in rules.texts() }
            // Only now can the pending generation get past the quota reserve.
            gate.release()
            rules.waitFor("audio generated") { "已生成 1 条固定音频" in rules.texts() }
            val items = runBlocking { DirectorTtsModuleStore(activity).modulesFlow("cfg-late").first() }.single().items
            // "price" stays disabled and "ship" stays enabled, so writing the generated audio back
            // did not undo the stop made in the meantime.
            assertEquals(listOf(false, true), items.map { it.enabled })
            // No group is left marked as needing fixed audio.
            assertTrue(items.none { it.needsFixedAudio })
        }
    }
}
