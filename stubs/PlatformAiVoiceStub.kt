// Stands in for the platform AI/voice service (Tongyi LLM scripts, voice cloning, TTS preview) that the app reaches
// at the backend base URL of BossBackendSettings: POST …/v1/llm/cold-pack (PlatformColdSpeechPackLlmClient),
// …/v1/llm/quickstart-scripts (PlatformQuickStartLlmClient), …/v1/voices/clone and …/v1/voices/delete
// (PlatformVoiceCloneClient), …/v1/tts/preview (PlatformTtsPreviewClient). Scripts are built from the request's
// facts, preview audio is a WAV made from the text; cloned voices are kept in memory per account.
package stubs

import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class PlatformAiVoiceStub : PlatformStubBase() {
    /** voiceId → owning account id. */
    val clonedVoices = ConcurrentHashMap<String, String>()
    private val idempotent = ConcurrentHashMap<String, Reply>()

    init {
        start()
    }

    override fun handle(call: Call): Reply {
        if (call.method != "POST") return error(405, "只支持 POST")
        if (call.bearer().isBlank()) return error(401, "未登录或登录已过期")
        val key = call.header("X-Idempotency-Key")
        return when {
            call.path.endsWith("/v1/llm/cold-pack") -> once(key) { coldPack(call.json()) }
            call.path.endsWith("/v1/llm/quickstart-scripts") -> once(key) { quickStart(call.json()) }
            call.path.endsWith("/v1/voices/clone") -> clone(call)
            call.path.endsWith("/v1/voices/delete") -> delete(call)
            call.path.endsWith("/v1/tts/preview") -> preview(call.json())
            else -> error(404, "未知接口 ${call.path}")
        }
    }

    /** A repeated idempotency key gets the first answer again. */
    private fun once(key: String, make: () -> Reply): Reply =
        if (key.isBlank()) make() else idempotent.computeIfAbsent(key) { make() }

    private fun strings(json: JSONObject, key: String): List<String> =
        json.optJSONArray(key)?.let { a -> List(a.length()) { a.optString(it).trim() } }.orEmpty().filter { it.isNotBlank() }

    /** n distinct lines, each one a source fact (template or role clause) in a live-room sentence. */
    private fun lines(n: Int, all: List<String>, liveType: String, withName: Boolean): List<String> = List(n) { i ->
        val sources = all.distinct()
        val fact = sources[i % sources.size]
        val round = i / sources.size + 1
        val who = if (withName) "{NAME}，" else "家人们，"
        "$who$fact" + if (round > 1 || sources.size < n) "（$liveType 第${i + 1}句）" else ""
    }

    private fun coldPack(req: JSONObject): Reply {
        val liveType = req.optString("liveType").ifBlank { "直播" }
        val existing = strings(req, "existingColdTexts")
        val count = req.optInt("count", 50).coerceIn(5, 100)
        val rewrite = req.optInt("rewritePercent", 100).coerceIn(20, 100)
        val role = facts(req.optString("baseRoleDescription"))
        if (role.isEmpty() && existing.isEmpty()) return error(400, "缺少角色介绍，无法生成冷场话术")
        // rewritePercent of the existing texts are replaced by lines built from the role; the rest are kept.
        val kept = existing.take(existing.size * (100 - rewrite) / 100).distinct()
        val made = lines(count, role.ifEmpty { existing }, liveType, withName = false).filter { it !in kept }
        return json(200, JSONObject()
            .put("coldSceneTexts", JSONArray((kept + made).take(count)))
            .put("model", "qwen-turbo"))
    }

    private fun quickStart(req: JSONObject): Reply {
        val liveType = req.optString("liveType").ifBlank { "直播" }
        val role = facts(req.optString("baseRoleDescription")) + facts(req.optString("originalScriptReference"))
        if (role.isEmpty()) return error(400, "缺少业务资料，无法生成话术")
        fun section(key: String, n: Int, withName: Boolean): JSONArray {
            val templates = strings(req, key).map { it.replace("{NAME}", "", ignoreCase = true).trim('，', ',', ' ') }
                .filter { it.isNotBlank() }
            return JSONArray(lines(n, (templates + role).distinct(), liveType, withName))
        }
        return json(200, JSONObject()
            .put("roleDescription", "$liveType：" + role.joinToString("，"))
            .put("coldSceneTexts", JSONArray(lines(50, role, liveType, withName = false)))
            .put("closingTexts", section("closingTemplates", 15, false))
            .put("welcomeTexts", section("welcomeTemplates", 24, true))
            .put("likeTexts", section("likeTemplates", 16, true))
            .put("followTexts", section("followTemplates", 16, true))
            .put("timedTexts", section("timedTemplates", 4, false))
            .put("keywordReplyTexts", section("keywordTemplates", 10, false))
            .put("model", "qwen-turbo"))
    }

    private fun clone(call: Call): Reply {
        if (call.header("X-Voice-Clone-Consent") != "true") return error(403, "缺少说话人授权确认")
        val account = call.header("X-Client-Account-Id")
        if (account.isBlank()) return error(400, "缺少账号")
        val name = URLDecoder.decode(call.header("X-Voice-Name"), "UTF-8")
        if (!call.header("Content-Type").startsWith("audio/")) return error(415, "请上传音频文件")
        if (call.body.size < 1024) return error(400, "录音太短")
        val digest = MessageDigest.getInstance("SHA-256").digest((account + name).toByteArray() + call.body)
        val voiceId = "vc-" + digest.take(6).joinToString("") { "%02x".format(it) }
        clonedVoices[voiceId] = account
        return json(200, JSONObject()
            .put("voiceId", voiceId)
            .put("targetModel", "qwen3-tts-vc-2026-01-22")
            .put("fallbackMode", false)
            .put("fallbackReason", ""))
    }

    private fun delete(call: Call): Reply {
        val voiceId = call.json().optString("voiceId")
        if (clonedVoices[voiceId] != call.header("X-Client-Account-Id")) return error(404, "音色不存在或已删除")
        clonedVoices.remove(voiceId)
        return json(200, JSONObject().put("ok", true))
    }

    private fun preview(req: JSONObject): Reply {
        val text = req.optString("text").trim()
        val voice = req.optString("voice")
        if (text.isBlank()) return error(400, "请先填写试听文案")
        when (req.optString("model")) {
            "qwen3-tts-flash" -> Unit
            "qwen3-tts-vc-2026-01-22" -> if (!clonedVoices.containsKey(voice)) return error(404, "音色不存在或已删除")
            else -> return error(400, "不支持的模型 ${req.optString("model")}")
        }
        return Reply(200, wav(text, voice), "audio/wav")
    }
}
