/*
 * Builds quick-start content for a director config, saves it locally, then reports the resulting
 * texts to a backend in the background. Both public methods write the updated record to the
 * catalog store and rebuild the default TTS modules with the comment_keyword items replaced. They
 * then save those modules and launch a report job without waiting for it. Reports run on an IO
 * scope under a per-config mutex, and a shared job map lets applyAiGeneratedContent wait for an
 * earlier report for the same config. Each report sends a stored per-config revision, pulling one
 * from the backend when none is stored, and saves the revision the backend returns.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.BossBackendHttpException
import com.belnerel.liveassistant.data.remote.PlatformQuickStartLlmResult
import com.belnerel.liveassistant.data.remote.responseCodeAfter
import com.belnerel.liveassistant.domain.quickstart.QuickStartModuleContentGenerator
import com.belnerel.liveassistant.domain.tts.DirectorTtsModuleDefaults
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class QuickStartGenerationOrchestrator(private val context: Context) {
    private val catalog = DirectorConfigCatalogStore(context)
    private val moduleStore = DirectorTtsModuleStore(context)
    /**
     * SupervisorJob keeps one failed report from cancelling other reports on this scope; nothing
     * in this class cancels the scope.
     */
    private val reportScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    suspend fun generate(
        draft: SetupDraft,
        record: DirectorConfigRecord
    ): DirectorConfigRecord {
        // All template content here comes from the draft alone; the role description is built
        // separately from the profile and products.
        val generated = QuickStartModuleContentGenerator.generate(draft)
        val nextConfig = record.config.copy(
            roleDescription = buildFullRoleDescription(draft.profile, draft.products),
            baseInitRules = generated.baseInitRules,
            danmuRules = generated.danmuRules,
            coldSceneTexts = generated.coldSceneTexts,
            closingTexts = generated.closingTexts,
            welcomeTexts = generated.welcomeTexts,
            likeTexts = generated.likeTexts,
            followTexts = generated.followTexts,
            statsTexts = generated.statsTexts,
            updatedAt = System.currentTimeMillis()
        )
        val nextRecord = record.copy(config = nextConfig)
        catalog.upsert(nextRecord)
        // Modules are rebuilt from defaults for the new config, and only the comment_keyword
        // module gets the generated items; every other module keeps its default items.
        val nextModules = DirectorTtsModuleDefaults.buildDefaultModules(nextConfig).map { module ->
            if (module.moduleKey == "comment_keyword") {
                module.copy(items = generated.commentKeywordItems)
            } else {
                module
            }
        }
        moduleStore.saveModules(nextRecord.configId, nextModules)
        // The returned Job is not awaited, so generate returns before the upload finishes.
        reportDirectorConfigText(nextRecord, draft)
        return nextRecord
    }

    suspend fun applyAiGeneratedContent(
        draft: SetupDraft,
        record: DirectorConfigRecord,
        ai: PlatformQuickStartLlmResult
    ): DirectorConfigRecord {
        // Let a still-running report for this config finish before replacing its content.
        reportJobs.remove(record.configId)?.join()

        // baseInitRules and danmuRules are not set here, so they keep the record's current values;
        // ai.timedTexts is stored as statsTexts.
        val nextConfig = record.config.copy(
            roleDescription = ai.roleDescription,
            coldSceneTexts = ai.coldSceneTexts,
            closingTexts = ai.closingTexts,
            welcomeTexts = ai.welcomeTexts,
            likeTexts = ai.likeTexts,
            followTexts = ai.followTexts,
            statsTexts = ai.timedTexts,
            updatedAt = System.currentTimeMillis()
        )
        val nextRecord = record.copy(config = nextConfig)

        val keywordTemplates = QuickStartModuleContentGenerator.generate(draft).commentKeywordItems
        // Replies are matched by position, for example 3 templates with 2 AI replies: items 0 and
        // 1 take the AI text, item 2 keeps its template reply, and AI replies beyond the template
        // count are dropped.
        val nextKeywordItems = keywordTemplates.mapIndexed { index, item ->
            item.copy(
                replyText = ai.keywordReplyTexts.getOrElse(index) { item.replyText }
            )
        }

        catalog.upsert(nextRecord)

        val nextModules = DirectorTtsModuleDefaults.buildDefaultModules(nextConfig).map { module ->
            if (module.moduleKey == "comment_keyword") {
                module.copy(items = nextKeywordItems)
            } else {
                module
            }
        }
        moduleStore.saveModules(nextRecord.configId, nextModules)
        reportDirectorConfigText(nextRecord, draft)
        return nextRecord
    }

    private fun reportDirectorConfigText(
        record: DirectorConfigRecord,
        draft: SetupDraft
    ): Job {
        val job = reportScope.launch {
            // The per-config mutex makes reports for the same configId run one at a time, so each
            // one reads the revision the previous one saved.
            mutexFor(record.configId).withLock {
                // Any exception ends the report quietly and leaves the stored revision unchanged.
                runCatching {
                    val settings = BossBackendSettingsStore(context).settingsFlow.first()
                    if (settings.baseUrl.isBlank() || settings.token.isBlank()) return@runCatching

                    val revisionStore = DirectorSyncRevisionStore(context)
                    var baseRevision = revisionStore.get(record.configId)
                    var remoteExists = baseRevision != null
                    // With no stored revision, a successful pull supplies one. A 404 leaves
                    // remoteExists false so the POST omits baseRevision. Any other failure stops
                    // the report.
                    if (baseRevision == null) {
                        val pulled = BossBackendClient().pullDirectorConfig(
                            settings.baseUrl,
                            settings.token,
                            record.configId
                        )
                        val pullError = pulled.exceptionOrNull()
                        if (pullError == null) {
                            // optLong yields 0 when the pulled object has no revision field.
                            baseRevision = pulled.getOrThrow().optLong("revision")
                            remoteExists = true
                            revisionStore.set(record.configId, baseRevision)
                        } else if (!(pullError is BossBackendHttpException && pullError.statusCode == 404)) {
                            // Only a missing remote config (404) allows reporting without a base revision.
                            return@runCatching
                        }
                    }

                    // Texts are read back from the module store rather than from the modules just
                    // built, so the payload reflects the store at report time.
                    val modules = moduleStore.modulesFlow(record.configId).first()
                    // Each item contributes its displayText, falling back to text when displayText
                    // is blank; a missing module gives an empty list.
                    fun texts(moduleKey: String): List<String> {
                        return modules.firstOrNull { it.moduleKey == moduleKey }
                            ?.items
                            ?.map { item -> item.displayText.ifBlank { item.text } }
                            ?: emptyList()
                    }

                    val payload = JSONObject()
                        .apply {
                            put("configId", record.configId)
                            put("configName", record.config.configName)
                            put("roomName", draft.profile.roomName.ifBlank { record.config.roomName })
                            put("roleDescription", record.config.roleDescription)
                            // The live-type category is sent when set, otherwise the profile's
                            // live type.
                            put("businessType", draft.liveTypeCategory.ifBlank { draft.profile.liveType })
                            put("modules", JSONObject()
                                .put("coldScene", JSONArray(texts("cold_scene")))
                                .put("welcome", JSONArray(texts("welcome")))
                                .put("like", JSONArray(texts("like")))
                                .put("follow", JSONArray(texts("follow")))
                                .put("salesPush", JSONArray(texts("closing_deal")))
                                .put("timed", JSONArray(texts("timed_broadcast")))
                                .put("keywordReply", JSONArray(texts("comment_keyword")))
                            )
                        }
                        .also { value ->
                            if (remoteExists) value.put("baseRevision", baseRevision)
                        }

                    val url = URL("${settings.baseUrl.trimEnd('/')}/account/director-config")
                    val connection = (url.openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        connectTimeout = 8000
                        readTimeout = 8000
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        setRequestProperty("Accept", "application/json")
                        setRequestProperty("Authorization", "Bearer ${settings.token}")
                    }
                    // The JSON body is written in the block passed to responseCodeAfter, whose
                    // result is used as the status code.
                    val responseCode = connection.responseCodeAfter {
                        connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                            writer.write(payload.toString())
                        }
                    }
                    val responseBody = runCatching {
                        // errorStream can be null, in which case the body becomes an empty string.
                        val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
                        stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                    }.getOrDefault("")
                    connection.disconnect()
                    // A non-2xx response ends the report without touching the stored revision.
                    if (responseCode !in 200..299) return@runCatching

                    val nextRevision = runCatching {
                        // The new revision comes from data.revision. A missing, zero or negative
                        // value, or a body that is not JSON, keeps the stored revision.
                        JSONObject(responseBody).optJSONObject("data")?.optLong("revision")?.takeIf { it > 0L }
                    }.getOrNull()
                    if (nextRevision != null) {
                        revisionStore.set(record.configId, nextRevision)
                    }
                }
            }
        }
        job.invokeOnCompletion {
            // The two-argument remove only deletes the entry while it still points at this job, so
            // a newer report for the same config stays registered.
            reportJobs.remove(record.configId, job)
        }
        // Registering replaces any earlier job for this config; that earlier job keeps running but
        // can no longer be joined through the map.
        reportJobs[record.configId] = job
        return job
    }

    companion object {
        /**
         * Both maps are shared by all instances and keyed by configId; mutexes are created on
         * first use and kept.
         */
        private val reportJobs = ConcurrentHashMap<String, Job>()
        private val reportMutexes = ConcurrentHashMap<String, Mutex>()

        private fun mutexFor(configId: String): Mutex {
            return reportMutexes.getOrPut(configId) { Mutex() }
        }
    }
}
