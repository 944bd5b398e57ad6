/*
 * Wipes locally stored QA data by asking each store to clear itself, then deleting audio files
 * under the app's cache and files directories. The entry point runs a guard that throws before any
 * clearing happens, so a call fails with IllegalStateException. The file helper walks each
 * directory tree and deletes matching files one by one.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import com.belnerel.liveassistant.data.remote.FormalServerAudioCacheRepository
import java.io.File
import java.util.Locale

object QaTestDataResetter {
    /**
     * The check throws on every call, so callers of this suspend function must handle
     * IllegalStateException.
     */
    suspend fun reset(context: Context) {
        // Resetting QA data is disabled in formal builds.
        check(false) { "QA reset is unavailable in a formal build" }
        SetupDraftRepository(context).clearAll()
        DirectorConfigCatalogStore(context).clearAll()
        CustomerProfileDraftStore(context).clearDraft()
        CustomCustomerTemplateStore(context).clearAll()
        GeneratedConfigStore(context).clearGeneratedJson()
        GeneratedConfigHistoryStore(context).clearHistory()
        DirectorConfigStore(context).clearCurrentConfig()
        DirectorBasicSettingsStore(context).clearAll()
        DirectorTtsModuleStore(context).clearModules()
        SpeechPackStore(context).clearAll()
        TtsAudioTaskStore(context).clearTasks()
        FormalAudioPackManifestStore(context).clearAll()
        FormalServerAudioCacheRepository(context).clearAll()
        ScriptAudioPackStateStore(context).clearAll()
        KnowledgeBaseStore(context).clearAll()
        LiveCommentConnectorSettingsStore(context).clearAll()
        LiveCommentEventStore(context).clearEvents()
        LiveCommentPlaybackQueueStore(context).clearItems()
        LiveCommentReplyLogStore(context).clearLogs()
        LiveCommentReplyTaskStore(context).clearTasks()
        LiveDeviceStore(context).clearDevices()
        ApiModeSettingsStore(context).clearSettings()
        BossBackendSettingsStore(context).clearBusinessSessionKeepBaseUrl()
        removeQaAudioFiles(context.cacheDir)
        removeQaAudioFiles(context.filesDir)
    }

    /**
     * walkTopDown visits root and every subdirectory, and the extension match ignores case: for
     * example, "Clip.MP3" lowercases to "mp3" and is deleted.
     */
    private fun removeQaAudioFiles(root: File) {
        val audioExtensions = setOf("mp3", "wav", "m4a", "aac", "ogg")
        root.walkTopDown()
            .filter { file ->
                file.isFile && file.extension.lowercase(Locale.ROOT) in audioExtensions
            }
            .forEach { file ->
                runCatching { file.delete() }
            }
    }
}
