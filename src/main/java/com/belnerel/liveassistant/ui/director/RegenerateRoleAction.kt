/*
 * Regenerates one director config's role description through ConfigLifecycleService, logs around
 * the suspend call, and returns the service's result.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import android.util.Log
import com.belnerel.liveassistant.data.local.ConfigLifecycleService
import com.belnerel.liveassistant.data.local.RoleRegenerationResult
import com.belnerel.liveassistant.domain.model.DirectorConfig

/** 基础设置面板：重新生成角色描述。 */
internal suspend fun regenerateRoleAction(context: Context, config: DirectorConfig): RoleRegenerationResult {
    Log.e("BossRole", "coroutine launched, calling service...")
    // The service is built per call from the application context, and only config.id is passed;
    // the completion log runs only when no exception is thrown.
    return ConfigLifecycleService(context.applicationContext).regenerateRoleDescription(config.id)
        .also { Log.e("BossRole", "service call completed") }
}
