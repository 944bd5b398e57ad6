/*
 * Drives DirectorConfigCenterScreen and CatalogDirectorConfigListScreen inside a Robolectric
 * ComponentActivity through ComposeScreen, clicking and typing by visible text and field index.
 * Each test then checks what reached the local stores or the BackendStub server.
 * DirectorConfigCenterHarness logs in, saves the backend session and seeds one catalog config when
 * the test class is constructed. show sets the screen content, and await polls for text because
 * saves and network calls finish asynchronously. Results are read back through stored and
 * storedBasic, or through a second BossBackendClient.
 */
package com.belnerel.liveassistant.director

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.snapshots.Snapshot
import com.belnerel.liveassistant.ComposeScreen
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.DirectorBasicSettingsStore
import com.belnerel.liveassistant.data.local.DirectorConfigCatalogStore
import com.belnerel.liveassistant.data.local.DirectorConfigRecord
import com.belnerel.liveassistant.data.local.DirectorTtsModuleStore
import com.belnerel.liveassistant.data.local.LiveCommentReplyTaskStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsItemMode
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleType
import com.belnerel.liveassistant.ui.director.CatalogDirectorConfigListScreen
import com.belnerel.liveassistant.ui.director.DirectorConfigCenterScreen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.BackendStub

/**
 * The config center driven through its semantics tree against the backend stand-in. One test per class: the
 * DataStore singletons don't carry over from one Robolectric test to the next in the same JVM.
 */
abstract class DirectorConfigCenterHarness {
    /**
     * One server per test instance, closed in tearDown.
     */
    protected val stub = BackendStub()
    protected val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    /**
     * A fixed id shared by the seeded record and by the stored and storedBasic lookups.
     */
    protected val configId = "7d1f6a52-1c1e-4b7a-9a55-3f0f8e2c6a01"

    /**
     * Runs at construction, before the test method, so every screen opens on a logged-in session
     * with an existing config.
     */
    init {
        runBlocking {
            // Login uses the stub's base URL with its /api suffix, the same value saved as the
            // backend base URL.
            val login = BossBackendClient().login(stub.baseUrl, "13800000011", "secret1").getOrThrow()
            BossBackendSettingsStore(activity).apply {
                saveBaseUrl(stub.baseUrl)
                saveLoginSession(login.token, login.accountId, login.username)
            }
            val config = DirectorConfig(
                configId, "周末专场", "老店直播间", "小黄车卖货", "热情的主播", emptyList(), emptyList(),
                listOf("欢迎新来的家人"), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), "", 1L, 1L,
            )
            DirectorConfigCatalogStore(activity).upsert(DirectorConfigRecord(configId, config))
        }
    }

    @After
    fun tearDown() = stub.close()

    /**
     * Replaces the activity content with the config center for the given id and tab, with every
     * callback a no-op and shareText handed in as a pending share. It returns a ComposeScreen over
     * the decor view after one idle pass.
     */
    protected fun show(shareText: String = "", tab: String = "basic", id: String = configId): ComposeScreen {
        activity.setContent {
            DirectorConfigCenterScreen(
                initialConfigId = id, initialSelectedTabKey = tab, onConfigIdResolved = {}, onSelectedTabKeyChanged = {},
                onBack = {}, onOpenRuleManager = { _, _ -> }, onOpenWordPackManager = { _, _ -> }, onOpenColdSpeechPackManager = {},
                onOpenContentFactory = {}, onOpenTtsAudioCenter = {}, onAutoSaveCurrentConfig = { _, _ -> }, onSaveBeforeLeave = {},
                pendingShareText = shareText, onConsumePendingShareText = {}, fromQuickStartGuide = false,
                onOpenGlobalVoiceSettings = {}, onOpenGlobalSpeechPacks = {},
            )
        }
        return ComposeScreen(activity.window.decorView).also { it.idle() }
    }

    /**
     * Polls up to 400 rounds of a 16 ms idle and a 20 ms sleep, and matches any visible text that
     * contains the wanted text. Snapshot changes are flushed first so state written outside
     * composition is seen. On timeout it fails and lists every visible text.
     */
    protected fun ComposeScreen.await(text: String) {
        repeat(400) {
            if (texts().any { text in it }) return
            Snapshot.sendApplyNotifications(); idle(16); Thread.sleep(20)
        }
        error("never showed '$text'; texts: ${texts()}")
    }

    /**
     * single() throws when the catalog has no record or several for configId.
     */
    protected fun stored() = runBlocking { DirectorConfigCatalogStore(activity).recordsFlow.first().single { it.configId == configId } }

    /**
     * Throws until a basic settings row exists for configId, which is why the share test polls it
     * through runCatching.
     */
    protected fun storedBasic() = runBlocking { DirectorBasicSettingsStore(activity).settingsFlow.first().single { it.configId == configId } }

}

@RunWith(RobolectricTestRunner::class)
class DirectorCenterBasicSettingsTest : DirectorConfigCenterHarness() {
    @Test
    fun basicSettingsAreEditedAndSaved() {
        val screen = show()
        screen.await("保存基础设置")
        screen.click("查看完整规则")
        // The assertions tie field 0 to roomName and field 2 to roleDescription.
        screen.type(0, "新品首发间")
        screen.type(2, "沉稳专业的主播")
        screen.click("保存基础设置")
        // Gives the asynchronous save up to 200 idle rounds before the assertions read the record.
        repeat(200) { if (stored().config.roomName == "新品首发间") return@repeat; screen.idle(16); Thread.sleep(20) }
        assertEquals("新品首发间", stored().config.roomName)
        assertEquals("沉稳专业的主播", stored().config.roleDescription)
    }

}

@RunWith(RobolectricTestRunner::class)
class DirectorCenterShareLinkTest : DirectorConfigCenterHarness() {
    @Test
    fun sharedDouyinLinkFillsTheRoomFields() {
        // The share text holds a title, a live room URL and trailing text. The room number comes
        // from the URL, and the title becomes the room name.
        val screen = show(shareText = "夏日好物 https://live.douyin.com/765432109 复制打开抖音")
        screen.await("直播间号：765432109")
        screen.click("保存基础设置")
        // No basic settings row was seeded, so the loop waits until the save creates one.
        repeat(200) { if (runCatching { storedBasic() }.isSuccess) return@repeat; screen.idle(16); Thread.sleep(20) }
        assertEquals("765432109", storedBasic().liveRoomId)
        // The parsed room id is stored with resolve status RESOLVED.
        assertEquals("RESOLVED", storedBasic().liveRoomResolveStatus)
        assertEquals("夏日好物", stored().config.roomName)
    }

}

@RunWith(RobolectricTestRunner::class)
class DirectorCenterScriptSyncTest : DirectorConfigCenterHarness() {
    @Test
    fun scriptItemIsAddedPushedAndPulledBack() {
        // The cold tab opens with its text field at index 0, which takes the new line.
        val screen = show(tab = "cold")
        screen.await("添加话术")
        screen.type(0, "新来的家人点点关注")
        screen.click("添加话术")
        screen.await("新来的家人点点关注")
        screen.click("上传话术到后台")
        screen.await("话术已上传到后台。")

        // An operator edits the backend copy; the pull brings that text back into the module.
        val settings = runBlocking { BossBackendSettingsStore(activity).settingsFlow.first() }
        val client = BossBackendClient()
        // pullDirectorConfig returns the backend copy as JSON, and the newly uploaded line is last
        // in coldScene.
        val report = runBlocking { client.pullDirectorConfig(settings.baseUrl, settings.token, configId).getOrThrow() }
        val cold = report.getJSONObject("modules").getJSONArray("coldScene")
        assertEquals("新来的家人点点关注", cold.getString(cold.length() - 1))
        runBlocking {
            // Reporting with the revision just pulled replaces the backend coldScene lines with
            // one edited line.
            client.reportDirectorConfig(
                settings.baseUrl, settings.token, configId, "周末专场", "老店直播间", "热情的主播",
                mapOf("coldScene" to listOf("运营改过的冷场话术")), report.getLong("revision"),
            ).getOrThrow()
        }
        // Pulling overwrites the local module, so the edited line shows and the locally added line
        // no longer appears as a whole text.
        screen.click("拉取后台话术")
        screen.await("话术已同步到本机")
        screen.await("运营改过的冷场话术")
        assertEquals(false, screen.texts().any { it == "新来的家人点点关注" })
    }
}

@RunWith(RobolectricTestRunner::class)
class DirectorCenterBackendItemsTest : DirectorConfigCenterHarness() {
    @Test
    fun aManualConfigsLineIsFoundByItsAudioOnceUploaded() {
        val settings = BossBackendSettingsStore(activity)
        runBlocking {
            val token = settings.settingsFlow.first().token
            // The device is bound on the backend and marked bound locally with the returned device
            // id before the list screen opens.
            settings.saveDeviceBound(true, BossBackendClient().bindDevice(stub.baseUrl, token, "android-1", "本机", "fp", "secret1", false).getOrThrow().deviceId)
        }
        // Created from the list while logged in, so it is registered with the backend before its lines exist.
        var opened = ""
        // The list reports the id of the config to open through this callback.
        activity.setContent { CatalogDirectorConfigListScreen(onOpenDirectorConfigCenter = { opened = it }) }
        val list = ComposeScreen(activity.window.decorView)
        list.await("手动创建空白")
        list.click("手动创建空白")
        // The create dialog lives in its own window, so a ComposeScreen is built over the latest
        // dialog's decor view.
        ComposeScreen(ShadowDialog.getLatestDialog().window!!.decorView).apply { type(0, "春季女装专场"); click("创建并进入导播配置中心") }
        // Waits up to 400 rounds for the open callback to set opened.
        repeat(400) { if (opened.isBlank()) { list.idle(16); Thread.sleep(20) } }

        // Opens the center on the newly created config instead of the seeded one.
        val screen = show(tab = "cold", id = opened)
        // The centre writes a new config's default lines after it opens; upload them once they show.
        screen.await("家人们，正在讲解已确认的商品资料，有想了解的直接公屏问我。")
        screen.click("上传话术到后台")
        screen.await("话术已上传到后台。")
        screen.click("生成语音")
        // The backend finds the line's script item and answers with the unpaid account's quota.
        screen.await("固定音频额度不足")
    }
}

@RunWith(RobolectricTestRunner::class)
class DirectorCenterReplyFlowTest : DirectorConfigCenterHarness() {
    @Test
    fun sampleCommentBecomesAKeywordReply() {
        // A KEYWORD_AUDIO item whose keyword "多少钱" is contained in the sample comment typed below.
        val keyword = DirectorTtsModuleItem(id = "k1", mode = DirectorTtsItemMode.KEYWORD_AUDIO, keywords = listOf("多少钱"), replyText = "价格看1号链接")
        runBlocking {
            // Upserting the module before show means the comment tab opens with this rule already
            // present.
            DirectorTtsModuleStore(activity).upsertModule(
                configId, DirectorTtsModuleConfig("comment_keyword", "关键词弹幕回复", DirectorTtsModuleType.KEYWORD_AUDIO, items = listOf(keyword)),
            )
        }
        val screen = show(tab = "comment")
        screen.await("模拟弹幕并回复")
        screen.type(0, "小王")
        // The comment text contains the keyword as a substring, which is enough for the reply to
        // be chosen.
        screen.type(1, "这个多少钱呀")
        screen.click("模拟弹幕并回复")
        screen.await("回复：价格看1号链接")
        // The simulated comment also leaves one reply task for this config holding the original
        // comment text.
        val task = runBlocking { LiveCommentReplyTaskStore(activity).tasksFlow.first().single { it.configId == configId } }
        assertEquals("这个多少钱呀", task.content)
    }
}
