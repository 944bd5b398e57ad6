/*
 * Logs in against a BackendStub backend, creates a blank config from the empty list, then checks
 * that a fresh list shows it as the one current entry and can copy it. Between the two lists a
 * config kept only on this phone is written to the catalog, so the second list must show the
 * account's config alone. listedAndCurrent is re-checked over 150 more UI steps, so a later
 * recomposition that drops or doubles the entry fails the test. The catalog's current id must
 * still equal the id the first list opened.
 */
package com.belnerel.liveassistant.ui.director

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.snapshots.Snapshot
import com.belnerel.liveassistant.ComposeScreen
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.DirectorConfigCatalogStore
import com.belnerel.liveassistant.data.local.DirectorConfigRecord
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.domain.model.DirectorConfig
import java.util.UUID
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

/** Its own class (and JVM): the backend settings DataStore of an earlier test in the same JVM is not re-read here. */
@RunWith(RobolectricTestRunner::class)
class DirectorListLoggedInTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    private fun list(onOpen: (String) -> Unit): ComposeScreen {
        activity.setContent { CatalogDirectorConfigListScreen(onOpenDirectorConfigCenter = onOpen) }
        return ComposeScreen(activity.window.decorView)
    }

    /**
     * sendApplyNotifications applies state changes made outside a composition, so the next idle
     * recomposes with them.
     */
    private fun ComposeScreen.step() { Snapshot.sendApplyNotifications(); idle(16); Thread.sleep(20) }

    private fun ComposeScreen.waitFor(what: String, done: () -> Boolean) {
        repeat(500) { if (done()) return; step() }
        error("timed out waiting for $what; texts: ${texts()}")
    }

    /**
     * True only when exactly one row shows 进入 and one of the texts is exactly 当前.
     */
    private fun ComposeScreen.listedAndCurrent() = texts().count { it == "进入" } == 1 && "当前" in texts()

    @Test
    fun aConfigCreatedOrCopiedLoggedInStaysListed() = BackendStub().use { backend ->
        val login = runBlocking { BossBackendClient().login(backend.baseUrl, "13800000021", "secret1").getOrThrow() }
        runBlocking { BossBackendSettingsStore(activity).apply { saveBaseUrl(backend.baseUrl); saveLoginSession(login.token, login.accountId) } }
        var opened = ""
        val first = list { opened = it }
        first.waitFor("the empty account") { "当前账号还没有可用的导播方案" in first.texts() }
        first.click("手动创建空白")
        // The create form opens in a dialog, so its fields come from the dialog window.
        val sheet = ComposeScreen(ShadowDialog.getLatestDialog().window!!.decorView)
        sheet.type(0, "周末专场")
        sheet.click("创建并进入导播配置中心")
        first.waitFor("the created config") { opened.isNotBlank() }

        // The config centre opens in the list's place; back in a new list, which asks the backend again, the config
        // is listed once it has answered (a config kept on this phone alone is then no longer listed beside it), and
        // stays listed and current.
        activity.setContent {}
        first.idle()
        runBlocking {
            // A random record id keeps this config apart from the one created on the backend.
            DirectorConfigCatalogStore(activity).upsert(DirectorConfigRecord(UUID.randomUUID().toString(), DirectorConfig(
                "", "本机配置", "直播间", "小黄车卖货", "角色", emptyList(), emptyList(), emptyList(), emptyList(),
                emptyList(), emptyList(), emptyList(), emptyList(), "", 1L, 1L)))
        }
        val back = list {}
        back.waitFor("the backend's listing") { back.listedAndCurrent() }
        // Every one of the 150 steps must still show one listed, current entry; the texts are the
        // failure message.
        repeat(150) { back.step(); assertTrue(back.texts().toString(), back.listedAndCurrent()) }
        // The created config must stay the catalog's current one after the backend's listing.
        assertEquals(opened, runBlocking { DirectorConfigCatalogStore(activity).catalogFlow.first() }.currentConfigId)
        back.click("更多")
        back.click("复制")
        // The copy appears under the original name with （副本） appended.
        back.waitFor("the copy") { "周末专场（副本）" in back.texts() }
    }
}
