package com.belnerel.liveassistant.ui.director

import android.content.Context
import android.widget.Toast
import com.belnerel.liveassistant.data.local.ConfigLifecycleService
import com.belnerel.liveassistant.data.local.SetupDraftRepository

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
    // A failing step shows the toast; steps already done are not rolled back.
    runCatching {
        val repo = SetupDraftRepository(context)
        val draft = buildManualDirectorDraft(name, liveType, platform, link, voiceId, voiceName)
        repo.save(draft)
        val created = lifecycle.createFromDraft(draft)
        repo.bindCreatedConfig(draft.draftId, created.configId)
        // Falls back to the in-memory draft stamped with the new configId if rereading returns
        // null.
        val bound = repo.getDraft(draft.draftId) ?: draft.copy(targetConfigId = created.configId)
        lifecycle.updateFromDraft(bound)
        created.configId
    }.onSuccess { configId ->
        onCreated()
        onOpenDirectorConfigCenter(configId)
    }.onFailure {
        Toast.makeText(context, "创建失败：${it.message ?: "未知错误"}", Toast.LENGTH_LONG).show()
    }
}
