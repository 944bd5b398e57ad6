/*
 * Walks the config center's role section end to end. Against a formal config created with a
 * session name, it generates a role profile from two typed traits and saves it to the backend. It
 * then saves basic settings, opens the version history and rolls back. The session comes from the
 * harness's stored BossBackendSettings, so the direct client calls use the same backend and token
 * as the screen.
 */
package com.belnerel.liveassistant.director

import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.dto.BossFormalDirectorConfigRequest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DirectorCenterRoleSectionTest : DirectorConfigCenterHarness() {
    @Test
    fun generatedRoleIsSavedAsAVersionAndRolledBack() {
        // first() reads the stored settings once.
        val settings = runBlocking { BossBackendSettingsStore(activity).settingsFlow.first() }
        val client = BossBackendClient()
        runBlocking {
            // The session name given here reappears in the generated profile text and in the role
            // name checked below.
            client.createFormalDirectorConfig(settings.baseUrl, settings.token, BossFormalDirectorConfigRequest(
                "d1", configId, "", "周末专场", "", 1.0, 1.0, 1.0, "", false, null, emptyMap(), emptyMap(),
            )).getOrThrow()
        }
        val screen = show()
        screen.await("AI 生成角色简介")
        // Inputs 3 and 4 take the two traits; a change to the section's field order shifts these
        // indices.
        screen.type(3, "亲切")
        screen.type(4, "宝妈")
        screen.click("AI 生成角色简介")
        screen.await("我是周末专场的主播助理，说话亲切，服务宝妈。")
        screen.click("保存角色简介")
        screen.await("角色简介已保存到后台。")
        // Checks that the profile reached the backend, not just the screen.
        assertEquals("周末专场主播助理", runBlocking { client.roleProfileGet(settings.baseUrl, settings.token, configId) }.getOrThrow().roleName)

        screen.click("保存基础设置")
        screen.await("历史版本 1 条")
        screen.click("历史版本 1 条")
        screen.await("V1｜历史版本")
        // The rollback is expected to make a new version rather than restore V1 in place, with the
        // screen then showing rule version V3.
        screen.click("回滚为新版本")
        screen.await("规则版本 V3")
        screen.click("保存基础设置")
        screen.await("V2｜本机用户")
        // After the rollback and save, the local stores are expected to hold the rolled-back role
        // description and rule version 3.
        assertEquals("热情的主播", stored().config.roleDescription)
        assertEquals(3, storedBasic().roleRuleVersion)
    }
}
