/*
 * Creates a director config from a manual form. It builds a draft and saves it, creates the config
 * from that draft, binds the draft to the new id, and then updates the config from the bound
 * draft. On success it calls onCreated and then opens the config center. Any failure shows a toast
 * instead.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import android.widget.Toast
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.ConfigLifecycleService
import com.belnerel.liveassistant.data.local.SetupDraftRepository
import com.belnerel.liveassistant.data.remote.FormalDirectorSyncRepository
import kotlinx.coroutines.flow.first

suspend fun createManualDirector(
    context: Context,
    name: String,
    liveType: String,
    platform: String,
    link: String,
    voiceId: String,
    voiceName: String,
    lifecycle: ConfigLifecycleService,
    onOpenDirectorConfigCenter: (String) -> Unit,
    onCreated: () -> Unit,
) {
    runCatching {
        val repo = SetupDraftRepository(context)
        val draft = buildManualDirectorDraft(name, liveType, platform, link, voiceId, voiceName)
        repo.save(draft)
        val created = lifecycle.createFromDraft(draft)
        repo.bindCreatedConfig(draft.draftId, created.configId)
        // Rereads the saved draft so the update sees the binding; if that draft is missing, a copy
        // carrying targetConfigId is used.
        val bound = repo.getDraft(draft.draftId) ?: draft.copy(targetConfigId = created.configId)
        val record = lifecycle.updateFromDraft(bound)
        // Logged in, the backend lists only the configs registered with it.
        if (BossBackendSettingsStore(context).settingsFlow.first().token.isNotBlank()) FormalDirectorSyncRepository(context).sync(bound, record)
        created.configId
    }.onSuccess { configId ->
        onCreated()
        onOpenDirectorConfigCenter(configId)
    }.onFailure {
        // Any exception in the steps above lands here, sync included, and the steps already done
        // are not undone.
        Toast.makeText(context, "创建失败：${it.message ?: "未知错误"}", Toast.LENGTH_LONG).show()
    }
}
