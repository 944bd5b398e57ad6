/*
 * Shares a live-room link into MainActivity for a logged-in account whose catalog holds one
 * config, and checks that saving the basic settings stores the link's room id. The login session
 * and the config are written before launch, so the activity finds both when it starts. After
 * 保存基础设置 is tapped the test polls DirectorBasicSettingsStore until some entry holds room id
 * 765432198.
 */
package com.belnerel.liveassistant.start

import android.content.Intent
import com.belnerel.liveassistant.MainActivity
import com.belnerel.liveassistant.data.local.DirectorBasicSettingsStore
import com.belnerel.liveassistant.data.local.DirectorConfigCatalogStore
import com.belnerel.liveassistant.data.local.DirectorConfigRecord
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.domain.model.DirectorConfig
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharedRoomLinkTest : MainActivityTestBase() {
    @Test
    fun roomLinkSharedToAFreshConfigIsSaved() {
        val configId = "3b9e4c1a-6f2d-4e8a-9c7b-1d5f0a2e8c44"
        runBlocking {
            val login = BossBackendClient().login(stub.baseUrl, "13800000012", "secret1").getOrThrow()
            store.saveLoginSession(login.token, login.accountId, login.username)
            // Only the id and the name 周末专场 are set; the blank strings and empty lists make a
            // config with nothing else filled in.
            val config = DirectorConfig(
                configId, "周末专场", "", "", "", emptyList(), emptyList(), emptyList(), emptyList(), emptyList(),
                emptyList(), emptyList(), emptyList(), "", 1L, 1L,
            )
            DirectorConfigCatalogStore(app).upsert(DirectorConfigRecord(configId, config))
        }
        val share = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "https://live.douyin.com/765432198")
        val screen = launch(share)
        // The room id parsed from the link must show before saving is tapped.
        await({ screen }) { "直播间号：765432198" in it.texts() }
        screen.click("保存基础设置")
        val basic = DirectorBasicSettingsStore(app)
        await({ screen }) { runBlocking { basic.settingsFlow.first() }.any { it.liveRoomId == "765432198" } }
    }
}
