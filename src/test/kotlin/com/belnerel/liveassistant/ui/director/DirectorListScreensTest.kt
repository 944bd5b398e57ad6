package com.belnerel.liveassistant.ui.director

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import com.belnerel.liveassistant.ComposeScreen
import com.belnerel.liveassistant.data.local.DirectorConfigCatalogStore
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
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The 直播配置 tab: the config list and the rule and package pages it opens, driven through their semantics trees. */
@RunWith(RobolectricTestRunner::class)
class DirectorListScreensTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    private fun show(content: @Composable () -> Unit): ComposeScreen {
        activity.setContent { content() }
        return ComposeScreen(activity.window.decorView).also { it.idle() }
    }

    // DataStore writes finish on its own threads; the main looper is run until the screen shows the result. State
    // written outside composition is applied here, as a test that follows another may find Compose's apply loop idle.
    private fun ComposeScreen.waitFor(what: String, done: () -> Boolean) {
        repeat(500) { if (done()) return; Snapshot.sendApplyNotifications(); idle(16); Thread.sleep(20) }
        error("timed out waiting for $what; texts: ${texts()}")
    }

    private fun ComposeScreen.cards() = texts().count { it == "进入" }

    @Test
    fun createCopyAndDeleteAConfig() {
        var opened = ""
        val list = show { CatalogDirectorConfigListScreen(onOpenDirectorConfigCenter = { opened = it }) }
        list.waitFor("empty list") { "还没有导播方案" in list.texts() }

        list.click("手动创建空白")
        val sheet = ComposeScreen(ShadowDialog.getLatestDialog().window!!.decorView)
        sheet.type(0, "周末专场")
        sheet.click("创建并进入导播配置中心")
        list.waitFor("created config") { opened.isNotBlank() && list.cards() == 1 }
        val records = runBlocking { DirectorConfigCatalogStore(activity).recordsFlow.first() }
        assertEquals(listOf(opened), records.map { it.configId })
        assertEquals("周末专场", records.single().config.configName)

        list.click("更多")
        list.click("复制")
        list.waitFor("copy") { list.cards() == 2 }
        assertTrue(list.texts().any { it.contains("周末专场（副本）") })

        list.click("更多")
        list.click("删除")
        list.waitFor("delete") { list.cards() == 1 }
    }

    @Test
    fun keywordRuleIsSavedAndReadBack() {
        val rules = show { DirectorRuleManagerScreen(mode = DirectorRuleManagerMode.KEYWORD, configId = "cfg-rules", onBackToDirector = {}) }
        rules.waitFor("editor") { "保存并后台生成固定音频" in rules.texts() }

        rules.type(0, "价格，多少钱")
        rules.type(1, "价格在小黄车一号链接")
        rules.click("保存并后台生成固定音频")
        rules.waitFor("saved rule") { "第1组" in rules.texts() }

        val module = runBlocking { DirectorTtsModuleStore(activity).modulesFlow("cfg-rules").first() }
            .single { it.moduleKey == "comment_keyword" }
        val item = module.items.single()
        assertEquals(listOf("价格", "多少钱"), item.keywords)
        assertEquals("价格在小黄车一号链接", item.replyText)
    }
}
