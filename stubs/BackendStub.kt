// Stands in for the app's own backend (the server BossBackendClient, ScriptGenerationQuotaClient and the direct
// HttpURLConnection calls under /account and /integration talk to). Base URL: BackendStub.baseUrl
// (http://127.0.0.1:<port>/api), set as the backend base URL in BossBackendSettingsStore. State lives in memory:
// accounts, devices, director configs with script items and audio, support messages and media, reminders, remote
// control, the director lease, live-room sessions, integration events. Sign-in is plain (a phone signs up on first
// login); the entitlement side answers unpaid: no active service, zero balances, every card code refused.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.time.LocalDate
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

class BackendStub : AutoCloseable {
    private class Fail(val status: Int, val code: String, message: String) : Exception(message)
    private class Raw(val contentType: String, val bytes: ByteArray)

    private class Req(val params: List<String>, val query: Map<String, String>, val bytes: ByteArray,
                      val contentType: String, val account: Account?, val header: (String) -> String) {
        val json: JSONObject by lazy { if (bytes.isEmpty()) JSONObject() else JSONObject(String(bytes, Charsets.UTF_8)) }
        val acc: Account get() = account!!
        fun q(key: String) = query[key].orEmpty()
    }

    private class Route(val method: String, val pattern: Regex, val auth: Boolean, val handler: (Req) -> Any?)

    private class Device(val id: Int, val androidId: String, val name: String, val credential: String)
    private class Lease(val epoch: Long, val token: String, val deviceId: String, val configId: String, var expiresAt: Long)
    private class Usage(val date: String, val kind: String, val chars: Long)

    private class Account(val id: String, val phone: String, var password: String, val businessType: String) {
        val devices = mutableListOf<Device>()
        val support = mutableListOf<JSONObject>()
        val media = mutableMapOf<String, Raw>()
        val reminders = mutableListOf<JSONObject>()
        var remoteRevision = 0L
        val remoteState = JSONObject().put("toggles", JSONObject()).put("volume", 1.0).put("speed", 1.0).put("pitch", 1.0)
            .put("muted", false).put("voice", "").put("planId", "").put("planName", "")
        var lease: Lease? = null
        var leaseEpoch = 0L
        val commands = mutableListOf<JSONObject>()
        val usage = mutableListOf<Usage>()
        val directorEvents = mutableListOf<JSONObject>()
        val queueReports = mutableListOf<JSONObject>()
        val reports = mutableMapOf<String, JSONObject>()
        val events = mutableListOf<JSONObject>()
        var eventSequence = 0L
        val pendingSlots = mutableListOf<String>()
        val liveRooms = mutableMapOf<String, JSONObject>()
        val roomSessions = mutableMapOf<String, JSONObject>()
        val liveLogs = mutableMapOf<String, MutableList<JSONObject>>()
    }

    private class Item(val id: String, val configId: String, var moduleType: String, var text: String) {
        var enabled = true
        var locked = false
        var version = 1
        var audio: ByteArray? = null
        var audioId = ""
        var audioStatus = "MISSING"
        var audioSource: String? = null
        var audioText = ""
        var managementLabel: String? = null
        val createdAt = now()
        var updatedAt = createdAt
    }

    private class Config(val id: String, val owner: Account, var name: String, val customerId: String) {
        var revision = 1
        var profile = JSONObject()
        var document = JSONObject()
        var voiceId = ""
        var speed = 1.0
        var volume = 1.0
        var pitch = 1.0
        var deviceId: Int? = null
        val items = mutableListOf<Item>()
        var roleProfile: JSONObject? = null
        val products = mutableListOf<JSONObject>()
        val createdAt = now()
        var updatedAt = createdAt
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val routes = mutableListOf<Route>()
    private val accounts = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, Account>()
    private val configs = mutableMapOf<String, Config>()
    private val audio = mutableMapOf<String, ByteArray>()
    private var taskSeq = 0L
    private var deviceSeq = 100
    private var release: JSONObject? = null
    private var apk = ByteArray(0)
    private val startedAt = System.currentTimeMillis()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api"

    /** Voices the stand-in TTS knows; any other voice id is a provider error (HTTP 502). */
    val voices = linkedMapOf("default_female" to "标准女声", "default_male" to "标准男声", "warm_female" to "温柔女声")

    // The platform AI/voice service, streaming TTS and ad endpoint that the app reaches at this base URL: their
    // requests are handed on to one of each stand-in.
    private val platform = PlatformAiVoiceStub()
    private val ttsStream = TtsStreamStub()
    private val ad = AppAdStub()

    init {
        defineRoutes()
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/api") { handle(it) }
        server.createContext("/api/v1") { platform.serve(it) }
        server.createContext("/api/tts/stream") { ttsStream.handle(it) }
        server.createContext("/api/app/ad") { ad.serve(it) }
        server.start()
    }

    override fun close() {
        server.stop(0)
        platform.close(); ttsStream.close(); ad.close()
    }

    /** Publishes an app release that /app/update announces and /app/apk serves. */
    fun publishRelease(versionCode: Int, versionName: String, changelog: String, apkBytes: ByteArray, minVersionCode: Int = 0) =
        synchronized(this) {
            apk = apkBytes
            release = JSONObject().put("versionCode", versionCode).put("versionName", versionName).put("changelog", changelog)
                .put("minVersionCode", minVersionCode).put("apkUrl", "$baseUrl/app/apk/$versionCode")
                .put("apkSha256", sha256(apkBytes)).put("apkSize", apkBytes.size.toLong())
        }

    /** A live-room interaction (comment, like, follow …) arriving for the account that owns configId. */
    fun publishEvent(configId: String, liveRoomId: String, type: String, nickname: String, content: String) = synchronized(this) {
        val acc = configs[configId]?.owner ?: throw IllegalArgumentException("unknown config $configId")
        acc.events += JSONObject().put("id", "ev-${UUID.randomUUID()}").put("sequence", ++acc.eventSequence)
            .put("configId", configId).put("liveRoomId", liveRoomId).put("type", type).put("nickname", nickname)
            .put("content", content).put("at", now())
    }

    private fun handle(ex: HttpExchange) {
        val (status, contentType, body) = try {
            val path = ex.requestURI.rawPath.removePrefix("/api")
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotBlank() }.associate {
                dec(it.substringBefore('=')) to dec(it.substringAfter('=', ""))
            }
            val bytes = ex.requestBody.readBytes()
            val result = synchronized(this) {
                val candidates = routes.filter { it.pattern.matches(path) }
                if (candidates.isEmpty()) throw Fail(404, "NOT_FOUND", "接口不存在：$path")
                val route = candidates.firstOrNull { it.method == ex.requestMethod }
                    ?: throw Fail(405, "METHOD_NOT_ALLOWED", "不支持 ${ex.requestMethod}")
                val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
                val account = tokens[token]
                if (route.auth && account == null) throw Fail(401, "UNAUTHORIZED", "登录已失效，请重新登录")
                val params = route.pattern.matchEntire(path)!!.groupValues.drop(1).map(::dec)
                route.handler(Req(params, query, bytes, ex.requestHeaders.getFirst("Content-Type").orEmpty(), account) {
                    ex.requestHeaders.getFirst(it).orEmpty()
                })
            }
            when (result) {
                is Raw -> Triple(200, result.contentType, result.bytes)
                is JSONObject -> Triple(200, JSON_TYPE, JSONObject().put("data", result).toString().toByteArray())
                else -> Triple(200, JSON_TYPE, JSONObject().put("data", JSONObject().put("ok", true)).toString().toByteArray())
            }
        } catch (f: Fail) {
            Triple(f.status, JSON_TYPE, JSONObject().put("code", f.code).put("message", f.message).toString().toByteArray())
        } catch (e: Exception) {
            Triple(400, JSON_TYPE, JSONObject().put("code", "BAD_REQUEST").put("message", e.toString()).toString().toByteArray())
        }
        ex.responseHeaders.add("Content-Type", contentType)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) } else ex.close()
    }

    private fun on(method: String, path: String, auth: Boolean = true, handler: (Req) -> Any?) {
        routes += Route(method, Regex(path.replace("{}", "([^/]+)")), auth, handler)
    }

    private fun defineRoutes() {
        // Service, sign-in and the account's (unpaid) entitlement.
        on("GET", "/health", auth = false) {
            JSONObject().put("ok", true).put("timestamp", java.time.Instant.now().toString()).put("host", "127.0.0.1")
                .put("port", server.address.port).put("uptimeSeconds", (System.currentTimeMillis() - startedAt) / 1000)
                .put("appName", "backend-stand-in").put("version", BACKEND_VERSION)
        }
        on("POST", "/auth/login", auth = false) { r ->
            val phone = r.json.optString("phone").trim()
            if (phone.isBlank()) throw Fail(400, "PHONE_REQUIRED", "请填写手机号")
            val acc = accounts.getOrPut(phone) { newAccount(phone, r.json.optString("password"), "") }
            if (acc.password != r.json.optString("password")) throw Fail(401, "BAD_PASSWORD", "手机号或密码错误")
            session(acc, "登录成功")
        }
        on("POST", "/auth/register", auth = false) { r ->
            val phone = r.json.optString("phone").trim()
            if (phone.isBlank() || r.json.optString("password").length < 6) throw Fail(400, "BAD_INPUT", "手机号或密码不符合要求")
            if (r.json.optString("cardCode").isNotBlank()) throw cardRefused()
            if (phone in accounts) throw Fail(409, "PHONE_TAKEN", "该手机号已注册")
            val acc = newAccount(phone, r.json.optString("password"), r.json.optString("businessType"))
            accounts[phone] = acc
            session(acc, "注册成功")
        }
        on("GET", "/account/entitlement") { r -> entitlement(r.acc) }
        on("POST", "/account/card/redeem") { throw cardRefused() }
        on("POST", "/admin/cards/batch") { throw Fail(403, "FORBIDDEN", "当前账号无权生成卡密") }
        on("POST", "/account/byok") { r ->
            if (r.json.optString("apiKey").isBlank()) throw Fail(400, "API_KEY_REQUIRED", "请填写算力 Key")
            throw Fail(422, "API_KEY_UNVERIFIED", "算力 Key 无法向服务商验证，未绑定")
        }
        on("DELETE", "/account/byok") { JSONObject().put("mode", "managed").put("message", "已恢复平台托管") }
        on("POST", "/account/password") { r ->
            if (r.json.optString("oldPassword") != r.acc.password) throw Fail(400, "BAD_PASSWORD", "原密码不正确")
            if (r.json.optString("newPassword").length < 6) throw Fail(400, "WEAK_PASSWORD", "新密码至少 6 位")
            r.acc.password = r.json.optString("newPassword")
            JSONObject().put("message", "密码已修改")
        }
        on("POST", "/account/device/bind") { r ->
            val acc = r.acc
            if (r.json.optString("password") != acc.password) throw Fail(403, "BAD_PASSWORD", "账号密码不正确")
            val androidId = r.json.optString("androidId")
            val own = acc.devices.firstOrNull { it.androidId == androidId }
            if (own == null && acc.devices.isNotEmpty() && !r.json.optBoolean("replaceExisting")) {
                throw Fail(409, "DEVICE_LIMIT", "账号已绑定其他设备：${acc.devices.first().name}")
            }
            if (own == null) acc.devices.clear()
            val device = own ?: Device(++deviceSeq, androidId, r.json.optString("deviceName"), UUID.randomUUID().toString())
                .also { acc.devices += it }
            JSONObject().put("deviceId", device.id).put("deviceCredential", device.credential).put("message", "设备 ${device.name} 已绑定")
        }
        on("GET", "/account/usage") { r ->
            val days = r.q("days").toIntOrNull() ?: 7
            val from = LocalDate.now().minusDays(days - 1L).toString()
            val used = r.acc.usage.filter { it.date >= from }
            fun sum(list: List<Usage>, kind: String) = list.filter { it.kind == kind }.sumOf { it.chars }
            fun totals(list: List<Usage>) = JSONObject().put("scriptChars", sum(list, "script"))
                .put("fixedTtsChars", sum(list, "fixedTts")).put("liveRealtimeChars", sum(list, "liveRealtime"))
            JSONObject().put("days", days).put("totalEntries", used.size).put("totals", totals(used))
                .put("daily", JSONArray(used.groupBy { it.date }.toSortedMap().map { (d, l) -> totals(l).put("date", d) }))
        }
        on("GET", "/app/update", auth = false) { release ?: JSONObject().put("versionCode", 0) }
        on("GET", "/app/apk/{}", auth = false) { Raw("application/vnd.android.package-archive", apk) }

        // Reminders, remote control, support chat.
        on("GET", "/account/reminders") { r ->
            JSONObject().put("items", JSONArray(r.acc.reminders)).put("remoteControl", remoteControl(r.acc))
        }
        on("POST", "/account/reminders/ack") { r ->
            val ids = r.json.strings("ids").toSet()
            JSONObject().put("ok", r.acc.reminders.removeAll { it.optString("id") in ids })
        }
        on("POST", "/director/remote-control") { r ->
            val acc = r.acc
            if (r.json.has("baseRevision") && r.json.optLong("baseRevision") != acc.remoteRevision) {
                throw Fail(409, "REMOTE_CONTROL_CONFLICT", "遥控状态已在其他端更新")
            }
            for (key in r.json.keys()) when (key) {
                "toggles" -> r.json.getJSONObject(key).let { t -> t.keys().forEach { acc.remoteState.getJSONObject("toggles").put(it, t.getBoolean(it)) } }
                "volume", "speed", "pitch", "muted", "voice", "planId", "planName" -> acc.remoteState.put(key, r.json.get(key))
            }
            acc.remoteRevision++
            remoteControl(acc)
        }
        on("GET", "/account/support/messages") { r -> JSONObject().put("items", JSONArray(r.acc.support)) }
        on("POST", "/account/support/messages") { r ->
            val content = r.json.optString("content").trim()
            if (content.isBlank()) throw Fail(400, "EMPTY", "消息不能为空")
            r.acc.support += supportMessage(content, "", "")
            JSONObject().put("ok", true)
        }
        on("POST", "/account/support/media") { r ->
            if (!r.contentType.startsWith("image/") || r.bytes.isEmpty()) throw Fail(415, "NOT_IMAGE", "只能发送图片")
            val id = UUID.randomUUID().toString()
            r.acc.media[id] = Raw(r.contentType, r.bytes)
            r.acc.support += supportMessage("[图片]", "image", id)
            JSONObject().put("ok", true)
        }
        on("GET", "/account/support/media/{}") { r -> r.acc.media[r.params[0]] ?: throw Fail(404, "NOT_FOUND", "图片不存在") }

        // Director-config reports (the module texts by revision) and director events.
        on("GET", "/account/director-config") { r ->
            r.acc.reports[r.q("roomKey")] ?: throw Fail(404, "NOT_FOUND", "后台还没有这份话术")
        }
        on("POST", "/account/director-config") { r ->
            val configId = r.json.optString("configId")
            if (configId.isBlank()) throw Fail(400, "CONFIG_ID_REQUIRED", "缺少 configId")
            val stored = r.acc.reports[configId]
            if (stored != null && (!r.json.has("baseRevision") || r.json.optLong("baseRevision") != stored.optLong("revision"))) {
                throw Fail(409, "REVISION_CONFLICT", "后台话术已更新到第 ${stored.optLong("revision")} 版")
            }
            val next = JSONObject(r.json.toString()).put("revision", (stored?.optLong("revision") ?: 0L) + 1)
            next.remove("baseRevision")
            r.acc.reports[configId] = next
            // The uploaded lines become the registered config's script items; an unchanged text keeps its item and audio.
            configs[configId]?.takeIf { it.owner == r.acc }?.let { config ->
                val modules = next.optJSONObject("modules") ?: JSONObject()
                for ((key, type) in REPORTED_TYPES) {
                    if (!modules.has(key)) continue
                    val old = config.items.filter { it.moduleType == type }.toMutableList()
                    val texts = modules.strings(key).map { it.trim() }.filter { it.isNotBlank() }
                    config.items.removeAll(old)
                    config.items += texts.map { text -> old.firstOrNull { it.text == text }?.also { old -= it } ?: Item(newId(), config.id, type, text) }
                }
                config.touch()
            }
            JSONObject().put("revision", next.getLong("revision"))
        }
        on("GET", "/account/director-config/version") { r ->
            JSONObject().put("revision", r.acc.reports[r.q("configId")]?.optLong("revision")
                ?: throw Fail(404, "NOT_FOUND", "后台还没有这份话术"))
        }
        on("POST", "/account/director-event") { r ->
            r.acc.directorEvents += JSONObject().put("id", UUID.randomUUID().toString()).put("type", r.json.optString("type"))
                .put("at", now()).put("liveRoomId", r.json.optString("liveRoomId")).put("sessionId", r.json.optString("sessionId"))
            null
        }
        on("GET", "/account/director-event") { r -> JSONObject().put("items", JSONArray(r.acc.directorEvents)) }
        on("POST", "/account/director/queue") { r -> r.acc.queueReports += r.json.put("at", now()); null }
        on("POST", "/account/admin-broadcast") { r ->
            val instruction = r.json.optString("instruction").trim()
            if (instruction.isBlank()) throw Fail(400, "EMPTY", "播报内容不能为空")
            JSONObject().put("text", "家人们注意一下，$instruction")
        }
        on("POST", "/account/admin-broadcast/status") { null }

        // Script-generation character quota: an unpaid account holds none.
        on("GET", "/quota/script-generation") {
            JSONObject().put("grantedCharacters", 0).put("usedCharacters", 0).put("reservedCharacters", 0).put("remainingCharacters", 0)
        }
        on("POST", "/quota/script-generation/reserve") {
            throw Fail(402, "SCRIPT_GENERATION_CHARACTER_QUOTA_INSUFFICIENT", "可生成话术字数不足")
        }
        on("POST", "/quota/script-generation/commit") { throw Fail(404, "RESERVATION_NOT_FOUND", "没有这笔预留") }
        on("POST", "/quota/script-generation/release") { null }

        // TTS: WAV audio made from the text.
        on("GET", "/tts/voices") {
            JSONObject().put("items", JSONArray(voices.map { (id, name) ->
                JSONObject().put("id", id).put("name", name).put("gender", if ("female" in id) "female" else "male")
            }))
        }
        on("GET", "/voice-profiles/public") {
            JSONObject().put("items", JSONArray(voices.map { (id, name) ->
                JSONObject().put("voiceProfileId", id).put("displayName", name).put("fixedTtsProvider", "stand-in")
                    .put("fixedVoiceId", id).put("matchStatus", "MATCHED").put("availabilityState", "AVAILABLE").put("version", 1)
            }))
        }
        on("POST", "/tts/voices/preview", auth = false) { r ->
            val voice = r.json.optString("voiceId")
            val name = voices[voice] ?: throw Fail(502, "VOICE_NOT_FOUND", "音色 $voice 不存在")
            val speed = r.json.optDouble("speed", 1.0)
            JSONObject().put("voiceId", voice).put("displayName", name).put("speed", speed)
                .put("audioUrl", store("preview-${UUID.randomUUID()}", wav("您好，我是$name", speed)))
        }
        on("POST", "/tts") { r ->
            val text = r.json.optString("text").trim()
            if (text.isBlank()) throw Fail(400, "EMPTY_TEXT", "文本不能为空")
            val voice = r.json.optString("voice")
            if (voice !in voices) throw Fail(502, "VOICE_NOT_FOUND", "音色 $voice 不存在")
            val id = r.json.optString("scriptGenerationRequestId").ifBlank { r.json.optString("idempotencyKey") }
                .ifBlank { UUID.randomUUID().toString() }
            val cached = id in audio
            if (!cached) r.acc.usage += Usage(LocalDate.now().toString(), "liveRealtime", text.length.toLong())
            val url = store(id, audio[id] ?: wav(text, r.json.optDouble("speed", 1.0)))
            JSONObject().put("taskId", ++taskSeq).put("status", "SUCCEEDED").put("audioUrl", url).put("cached", cached)
                .put("configId", r.json.optString("configId")).put("liveRoomId", r.json.optString("liveRoomId"))
                .put("itemId", r.json.optString("itemId")).put("scene", r.json.optString("scene")).put("voice", voice)
        }
        on("GET", "/tts/audio", auth = false) { r ->
            Raw("audio/wav", audio[r.q("generationRequestId")] ?: throw Fail(404, "AUDIO_NOT_FOUND", "音频不存在"))
        }

        // Live replies and live audio: texts built from the request's own facts.
        on("POST", "/live/reply") { r ->
            val text = replyText(r.json)
            val voice = r.json.optString("voiceId").ifBlank { voices.keys.first() }
            if (voice !in voices) throw Fail(502, "VOICE_NOT_FOUND", "音色 $voice 不存在")
            r.acc.usage += Usage(LocalDate.now().toString(), "liveRealtime", text.length.toLong())
            JSONObject().put("replyText", text).put("audioUrl", store(UUID.randomUUID().toString(), wav(text, r.json.optDouble("speed", 1.0))))
                .put("llmCached", false).put("ttsCached", false).put("llmTaskId", ++taskSeq).put("ttsTaskId", ++taskSeq)
                .put("provider", JSONObject().put("llm", "stand-in-llm").put("tts", "stand-in-tts"))
        }
        on("POST", "/live/reply/text") { r ->
            val instruction = r.json.optJSONObject("runtimeInstruction") ?: JSONObject()
            val rule = instruction.optString("instructionText").trim()
            // Without a viewer message the text carries out the runtime instruction itself; a reply follows it.
            val text = when {
                rule.isBlank() -> replyText(r.json)
                r.json.optString("message").isBlank() -> "各位朋友，$rule"
                else -> "${replyText(r.json)}（$rule）"
            }
            JSONObject().put("taskId", ++taskSeq).put("replyText", text).put("provider", "stand-in").put("model", "stand-in-llm")
                .put("inputChars", r.json.optString("message").length).put("outputChars", text.length)
                .put("runtimeInstructionId", instruction.optString("instructionId"))
                .put("runtimeInstructionApplied", instruction.optString("instructionText").isNotBlank())
                .put("runtimeInstructionRequestToken", instruction.optString("requestToken"))
        }
        on("POST", "/live/audio") { r ->
            val b = r.json
            val text = listOf(b.optString("replyText"), b.optString("adminMessage"),
                b.optString("promptTemplate").replace("{NAME}", b.optString("audienceName"), ignoreCase = true),
                b.optString("timeReportTemplate"),
                b.optString("commentText").takeIf { it.isNotBlank() }?.let { replyText(b.put("message", it)) }.orEmpty())
                .firstOrNull { it.isNotBlank() } ?: throw Fail(400, "EMPTY_TEXT", "没有可合成的文本")
            if (b.optString("voice") !in voices) throw Fail(502, "VOICE_NOT_FOUND", "音色 ${b.optString("voice")} 不存在")
            r.acc.usage += Usage(LocalDate.now().toString(), "liveRealtime", text.length.toLong())
            JSONObject().put("sceneType", b.optString("sceneType")).put("strategy", b.optString("strategy"))
                .put("replyText", text).put("audioUrl", store(UUID.randomUUID().toString(), wav(text, b.optDouble("speed", 1.0))))
                .put("cached", false).put("cooldownRemainingSeconds", 0).put("ttsTaskId", ++taskSeq)
        }
        on("GET", "/live/sessions/{}/logs") { r ->
            val logs = r.acc.liveLogs[r.params[0]].orEmpty()
            JSONObject().put("startedAt", logs.firstOrNull()?.optLong("at") ?: 0L).put("entries", JSONArray(logs))
                .put("summary", JSONObject(logs.groupingBy { it.optString("sceneType") }.eachCount()))
        }
        on("POST", "/live/sessions/{}/logs") { r ->
            checkLease(r.acc, r.json)
            r.acc.liveLogs.getOrPut(r.params[0]) { mutableListOf() } += JSONObject().put("at", now())
                .put("sceneType", r.json.optString("sceneType")).put("text", r.json.optString("text"))
                .put("viewerName", r.json.optString("viewerName")).put("commentText", r.json.optString("commentText"))
            null
        }

        // Live-room resolving and the room connection.
        on("POST", "/live-room/resolve") { r ->
            val share = r.json.optString("shareText")
            val url = Regex("https?://\\S+").find(share)?.value.orEmpty()
            val roomNum = Regex("live\\.douyin\\.com/(\\d+)").find(share)?.groupValues?.get(1)
                ?: Regex("\\b(\\d{6,})\\b").find(share)?.groupValues?.get(1)
            val base = JSONObject().put("platform", r.json.optString("platform")).put("shareUrl", url).put("resolvedAt", java.time.Instant.now().toString())
            if (roomNum == null) {
                base.put("success", false).put("resolveStatus", "FAILED").put("errorCode", "ROOM_ID_NOT_FOUND")
                    .put("message", "分享内容里没有找到直播间号")
            } else {
                val resolution = UUID.randomUUID().toString()
                val title = share.substringBefore("http").trim().ifBlank { "直播间 $roomNum" }
                base.put("success", true).put("liveRoomId", roomNum).put("webRoomId", roomNum).put("roomNum", roomNum)
                    .put("idSource", "SHARE_TEXT").put("canonicalUrl", "https://live.douyin.com/$roomNum").put("roomTitle", title)
                    .put("liveStatus", "UNKNOWN").put("resolveStatus", "RESOLVED").put("resolutionId", resolution)
                    .put("consistencyFingerprint", sha256(roomNum.toByteArray())).put("expiresAt", now() + 600_000)
                    .put("message", "已识别直播间 $roomNum")
                r.acc.liveRooms[resolution] = base
            }
            base
        }
        on("POST", "/live-room/confirm") { r ->
            val resolved = r.acc.liveRooms[r.json.optString("resolutionId")] ?: throw Fail(404, "RESOLUTION_NOT_FOUND", "请重新解析直播间")
            if (resolved.optString("consistencyFingerprint") != r.json.optString("consistencyFingerprint") || resolved.optLong("expiresAt") < now()) {
                throw Fail(409, "RESOLUTION_STALE", "解析结果已失效，请重新解析")
            }
            val id = r.json.optString("sessionId").ifBlank { UUID.randomUUID().toString() }
            val session = JSONObject().put("sessionId", id).put("state", "CONNECTED").put("roomNum", resolved.optString("roomNum"))
                .put("roomId", resolved.optString("liveRoomId")).put("connectedAt", now()).put("lastHeartbeatAt", now())
                .put("configId", r.json.optString("configId")).put("dataConnected", false)
            r.acc.roomSessions[id] = session
            session
        }
        on("GET", "/live-room/sessions/{}") { r -> roomSession(r) }
        on("POST", "/live-room/sessions/{}/config") { r -> roomSession(r).put("configId", r.json.optString("configId")) }
        on("POST", "/live-room/sessions/{}/stop") { r -> roomSession(r).put("state", "STOPPED"); null }

        // The director lease: one device at a time per account.
        on("POST", "/director/lease/acquire") { r ->
            val acc = r.acc
            val deviceId = r.json.optString("deviceId")
            val held = acc.lease?.takeIf { it.expiresAt > now() }
            if (held != null && (held.deviceId != deviceId || !r.json.optBoolean("replaceOwn"))) {
                throw Fail(409, "LEASE_HELD", if (held.deviceId != deviceId) "另一台设备正在导播" else "本机已在导播")
            }
            val lease = Lease(++acc.leaseEpoch, UUID.randomUUID().toString(), deviceId, r.json.optString("configId"), now() + LEASE_MS)
            acc.lease = lease
            JSONObject().put("leaseEpoch", lease.epoch).put("leaseToken", lease.token).put("leaseExpiresAt", lease.expiresAt)
                .put("heartbeatInMs", HEARTBEAT_MS)
        }
        on("POST", "/director/lease/heartbeat") { r ->
            val lease = checkLease(r.acc, r.json)
            lease.expiresAt = now() + LEASE_MS
            JSONObject().put("ok", true).put("commands", JSONArray(r.acc.commands)).put("leaseExpiresAt", lease.expiresAt)
                .put("heartbeatInMs", HEARTBEAT_MS).put("remoteControl", remoteControl(r.acc))
        }
        on("POST", "/director/lease/release") { r ->
            val lease = r.acc.lease
            val own = lease != null && lease.epoch == r.json.optLong("leaseEpoch") && lease.token == r.json.optString("leaseToken")
            if (own) r.acc.lease = null
            JSONObject().put("ok", own)
        }
        on("POST", "/director/lease/stop-ack") { r ->
            checkLease(r.acc, r.json)
            JSONObject().put("ok", r.acc.commands.removeAll { it.optString("id") == r.json.optString("stopCommandId") })
        }
        on("GET", "/integration/events/poll") { r ->
            val acc = r.acc
            if ((r.q("leaseEpoch").toLongOrNull() ?: 0L) > 0L) checkLease(acc, JSONObject().put("leaseEpoch", r.q("leaseEpoch").toLong()).put("leaseToken", r.q("leaseToken")))
            // Also polled directly by the comment connector (since in seconds, roomId, X-Director-Config-Id), which
            // reads the events from a top-level "items" array: this answer has no data envelope.
            val after = r.q("afterSequence").toLongOrNull() ?: 0L
            val since = r.q("sinceMs").toLongOrNull() ?: ((r.q("since").toLongOrNull() ?: 0L) * 1000)
            val configId = r.q("configId").ifBlank { r.header("X-Director-Config-Id") }
            val room = r.q("liveRoomId").ifBlank { r.q("roomId") }
            val events = acc.events.filter {
                it.optLong("sequence") > after && it.optLong("at") >= since &&
                    (configId in listOf("", "*") || it.optString("configId") == configId) &&
                    (room.isBlank() || it.optString("liveRoomId") == room)
            }.take(r.q("limit").toIntOrNull() ?: r.header("X-Max-Batch-Size").toIntOrNull() ?: 50)
            Raw(JSON_TYPE, JSONObject().put("items", JSONArray(events)).put("heartbeatInMs", HEARTBEAT_MS)
                .put("maxSequence", events.lastOrNull()?.optLong("sequence") ?: after)
                .put("directorCommand", acc.commands.firstOrNull()).put("remoteControl", remoteControl(acc))
                .toString().toByteArray())
        }
        on("POST", "/integration/events/ack") { r ->
            val ids = r.json.strings("eventIds").toSet()
            r.acc.events.removeAll { it.optString("id") in ids }
            null
        }
        on("POST", "/integration/douyin/wss-signature") { r ->
            val url = r.json.optString("url").ifBlank { throw Fail(400, "EMPTY_URL", "缺少待签名的地址") }
            // Answered outside the data envelope: the signer reads {"signature"} at the top level.
            Raw(JSON_TYPE, JSONObject().put("signature", sha256("${r.acc.id}|$url".toByteArray()).take(32)).toString().toByteArray())
        }

        // Formal director configs, their script items and audio.
        on("GET", "/director/configs") { r ->
            JSONObject().put("items", JSONArray(configs.values.filter { it.owner == r.acc }.map { JSONObject().put("id", it.id).put("name", it.name) }))
        }
        on("POST", "/director/configs") { r ->
            val b = r.json
            val id = b.optString("requestedConfigId").ifBlank { "cfg-${UUID.randomUUID()}" }
            configs[id]?.let { if (it.owner != r.acc) throw Fail(409, "CONFIG_ID_TAKEN", "配置编号已被占用") }
            val config = Config(id, r.acc, b.optString("configName"), b.optString("customerName").ifBlank { r.acc.id })
            config.profile = b.optJSONObject("profile") ?: JSONObject()
            config.voiceId = b.optString("voiceId"); config.speed = b.optDouble("speed", 1.0)
            config.volume = b.optDouble("volume", 1.0); config.pitch = b.optDouble("pitch", 1.0)
            config.deviceId = if (b.has("selectedDeviceId")) b.getInt("selectedDeviceId") else null
            val modules = b.optJSONObject("modules") ?: JSONObject()
            for (module in modules.keys()) modules.getJSONArray(module).let { a -> (0 until a.length()).forEach { config.items += Item(newId(), id, module, a.getString(it)) } }
            configs[id] = config
            JSONObject().put("accountId", r.acc.id).put("customerId", config.customerId).put("configId", id).put("syncState", "FORMAL_SERVER")
                .put("packages", JSONArray(config.items.map { it.moduleType }.distinct().map { JSONObject().put("moduleType", it).put("packageId", "$id-$it") }))
                .putOpt("deviceId", config.deviceId)
        }
        on("POST", "/director/configs/generate") { r ->
            val b = r.json
            val products = b.objects("products")
            val doc = JSONObject().put("roomName", b.optString("roomName")).put("liveType", b.optString("liveTypeText"))
                .put("audienceName", b.optString("audienceName")).put("assistantName", b.optString("robotName"))
                .put("products", JSONArray(products)).put("welcome", JSONArray(listOf("欢迎{NAME}来到${b.optString("roomName")}")))
                .put("promo", JSONArray(products.map { productLine(it.optString("name"), it.optString("price"), it.optString("sellingPoints"), it.optString("shipping").ifBlank { b.optString("commonShipping") }, it.optString("afterSale").ifBlank { b.optString("commonAfterSale") }) }))
            val id = b.optString("configId").ifBlank { "cfg-${UUID.randomUUID()}" }
            JSONObject().put("accountId", r.acc.id).put("customerId", b.optString("customerId")).put("configId", id)
                .put("configName", b.optString("configName")).put("rawConfigJson", doc.toString()).put("generationStatus", "COMPLETED")
                .put("createdAt", java.time.Instant.now().toString()).put("updatedAt", java.time.Instant.now().toString())
        }
        on("GET", "/director/configs/{}") { r -> snapshot(config(r)) }
        on("DELETE", "/director/configs/{}") { r ->
            val config = config(r)
            configs.remove(config.id)
            r.acc.lease?.takeIf { it.configId == config.id }?.let {
                r.acc.commands += JSONObject().put("id", UUID.randomUUID().toString()).put("type", "STOP").put("at", now())
            }
            null
        }
        on("PUT", "/director/configs/{}/document") { r -> config(r).apply { document = r.json; touch() }; null }
        on("POST", "/director/configs/{}/items") { r ->
            val config = config(r)
            val added = r.json.strings("texts").map { it.trim() }.filter { it.isNotBlank() }
                .map { Item(newId(), config.id, r.json.optString("moduleType"), it) }
            if (added.isEmpty()) throw Fail(400, "EMPTY_TEXT", "话术不能为空")
            config.items += added
            config.touch()
            JSONObject().put("items", JSONArray(added.map { itemJson(config, it) }))
        }
        on("PUT", "/director/items/{}") { r ->
            val (config, item) = item(r)
            val text = r.json.optString("text").trim()
            if (text.isBlank()) throw Fail(400, "EMPTY_TEXT", "话术不能为空")
            if (text != item.text) { item.text = text; item.version++ }
            if (r.json.has("enabled")) item.enabled = r.json.getBoolean("enabled")
            item.touch(); config.touch()
            itemJson(config, item)
        }
        on("DELETE", "/director/items/{}") { r -> val (config, item) = item(r); config.items -= item; config.touch(); null }
        on("POST", "/director/items/{}/audio") { r ->
            val (config, item) = item(r)
            attach(item, Base64.getDecoder().decode(r.json.optString("contentBase64")), "UPLOAD", null)
            config.touch(); null
        }
        on("DELETE", "/director/items/{}/audio") { r ->
            val (config, item) = item(r)
            item.audio = null; item.audioId = ""; item.audioStatus = "MISSING"; item.audioSource = null
            config.touch(); null
        }
        on("POST", "/director/items/{}/audio/rebind") { r ->
            val (config, item) = item(r)
            if (item.audio == null) throw Fail(404, "AUDIO_NOT_FOUND", "这条话术还没有录音")
            item.audioText = item.text; item.audioStatus = "READY"
            config.touch(); null
        }
        on("POST", "/director/items/audios") { r ->
            val files = r.json.objects("files")
            for (f in files) {
                val config = configs.values.firstOrNull { c -> c.owner == r.acc && c.items.any { it.id == f.optString("scriptItemId") } }
                    ?: throw Fail(404, "ITEM_NOT_FOUND", "话术不存在：${f.optString("scriptItemId")}")
                attach(config.items.first { it.id == f.optString("scriptItemId") }, Base64.getDecoder().decode(f.optString("contentBase64")),
                    "UPLOAD", f.optString("managementLabel").ifBlank { null })
                config.touch()
            }
            JSONObject().put("count", files.size)
        }
        on("POST", "/director/configs/{}/promo-audios") { r ->
            val config = config(r)
            val files = r.json.objects("files")
            for (f in files) {
                val item = Item(newId(), config.id, "URGENCY", f.optString("text").ifBlank { f.optString("fileName").substringBeforeLast('.') })
                attach(item, Base64.getDecoder().decode(f.optString("contentBase64")), "UPLOAD", f.optString("managementLabel").ifBlank { null })
                config.items += item
            }
            config.touch()
            JSONObject().put("count", files.size)
        }
        on("POST", "/director/configs/{}/items/{}/audio-asset") { r ->
            val config = config(r)
            val item = config.items.firstOrNull { it.id == r.params[1] }
                ?: Item(r.params[1], config.id, "CUSTOM", r.q("text")).also { config.items += it }
            if (r.bytes.isEmpty()) throw Fail(400, "EMPTY_AUDIO", "音频为空")
            attach(item, r.bytes, "UPLOAD", null)
            config.touch()
            JSONObject().put("ok", true)
        }
        on("GET", "/director/audio/{}", auth = false) { r -> Raw("audio/wav", audio[r.params[0]] ?: throw Fail(404, "AUDIO_NOT_FOUND", "音频不存在")) }
        on("GET", "/fixed-audio/quota") { r -> JSONObject().put("customerId", r.q("customerId")).put("grantedChars", 0).put("usedChars", 0)
            .put("reservedChars", 0).put("remainingChars", 0).put("ledgerCount", 0) }
        on("POST", "/fixed-audio/generate") { r ->
            val ids = r.json.strings("scriptItemIds")
            JSONObject().put("successCount", 0).put("failedCount", ids.size).put("firstError", if (ids.isEmpty()) "" else "固定音频额度不足，请先开通服务")
        }
        on("GET", "/director/configs/{}/role-profile") { r ->
            val config = config(r)
            (config.roleProfile ?: JSONObject().put("exists", false)).put("configId", config.id).put("id", "role-${config.id}")
        }
        on("PUT", "/director/configs/{}/role-profile") { r ->
            val config = config(r)
            config.roleProfile = JSONObject(r.json.toString()).put("exists", true)
            config.roleProfile!!.put("configId", config.id).put("id", "role-${config.id}")
        }
        on("POST", "/director/configs/{}/role-profile/generate") { r ->
            val config = config(r)
            val products = config.products.joinToString("、") { it.optString("name") }
            config.roleProfile = JSONObject().put("roleName", "${config.name}主播助理")
                .put("roleDescription", "我是${config.name}的主播助理，说话${r.json.optString("speakingStyle")}，服务${r.json.optString("targetAudience")}。")
                .put("speakingStyle", r.json.optString("speakingStyle")).put("targetAudience", r.json.optString("targetAudience"))
                .put("riskConstraints", r.json.optString("riskConstraints")).put("productContext", products)
                .put("businessBackground", config.profile.optString("liveType")).put("factConstraints", "只讲商品资料里写明的事实")
                .put("exists", true).put("configId", config.id).put("id", "role-${config.id}")
            config.roleProfile
        }

        // Live sessions need an active service; readiness says what blocks them.
        on("GET", "/director/readiness") { r ->
            val config = configs[r.q("configId")]?.takeIf { it.owner == r.acc }
            val deviceBound = r.acc.devices.any { it.id == r.q("deviceId").toIntOrNull() }
            val ready = config?.items?.count { it.audio != null } ?: 0
            val reasons = listOfNotNull("服务未开通", "设备未绑定".takeIf { !deviceBound }, "配置不存在".takeIf { config == null },
                "未选择音色".takeIf { config?.voiceId.isNullOrBlank() })
            JSONObject().put("accountValid", true).put("entitlementActive", false).put("deviceBoundToAccount", deviceBound)
                .put("deviceOnline", false).put("configFormal", config != null).put("voiceSelected", !config?.voiceId.isNullOrBlank())
                .put("fixedAudioReadyCount", ready).put("fixedAudioRequiredCount", config?.items?.size ?: 0)
                .put("douyinConnected", r.acc.roomSessions.values.any { it.optString("state") == "CONNECTED" })
                .put("endpointAvailable", r.q("playbackEndpoint").isNotBlank()).put("readyToStart", false)
                .put("blockingReasons", JSONArray(reasons))
        }
        on("POST", "/director/live-sessions") { throw Fail(403, "ENTITLEMENT_INACTIVE", "服务未开通，无法开始直播") }
        on("GET", "/director/live-sessions/{}") { throw Fail(404, "SESSION_NOT_FOUND", "直播场次不存在") }
        on("POST", "/director/live-sessions/{}/stop") { throw Fail(404, "SESSION_NOT_FOUND", "直播场次不存在") }
        on("POST", "/director/live-sessions/{}/play") { throw Fail(404, "SESSION_NOT_FOUND", "直播场次不存在") }

        // Hardware gateway and AI-platform contract calls.
        on("POST", "/gateway/director/start") { r ->
            val config = configs[r.json.optString("configId")]?.takeIf { it.owner == r.acc } ?: throw Fail(404, "CONFIG_NOT_FOUND", "配置不存在")
            JSONObject().put("directorId", config.id).put("state", "WAITING_DEVICE").put("running", false)
                .put("deviceOnline", false).put("message", "设备 ${r.json.optString("deviceMac")} 不在线")
        }
        on("POST", "/gateway/director/stop") { r ->
            JSONObject().put("directorId", r.json.optString("configId")).put("state", "STOPPED").put("running", false).put("message", "已停止")
        }
        on("POST", "/gateway/speak") { r ->
            JSONObject().put("ok", true).put("accepted", false).put("taskId", "task-${++taskSeq}").put("type", r.json.optString("category"))
                .put("provider", "stand-in").put("status", "DEVICE_OFFLINE")
        }
        on("POST", "/gateway/stop") { JSONObject().put("ok", true).put("queueState", "EMPTY").put("deviceState", "OFFLINE") }
        on("GET", "/gateway/devices/{}/status") { r ->
            JSONObject().put("deviceId", r.params[0]).put("provider", "stand-in").put("deviceState", "OFFLINE").put("queueState", "EMPTY")
        }
        on("POST", "/ai-platform/provider", auth = false) { r ->
            JSONObject().put("contractVersion", "1").put("command", "SET_PROVIDER").put("deviceId", r.json.optInt("deviceId"))
                .put("provider", r.json.optString("provider")).put("firmwareProvider", r.json.optString("provider"))
                .put("persistAndReboot", true).put("onlyOneActiveProvider", true).put("deviceRuntimeStatus", "OFFLINE")
                .put("note", "设备离线，上线后生效")
        }
        on("POST", "/ai-platform/provider-text", auth = false) { r ->
            JSONObject().put("contractVersion", "1").put("command", "SEND_PROVIDER_TEXT").put("featureEnabled", false)
                .put("status", "NOT_SENT").put("request", JSONObject(r.json.toString())).put("note", "设备离线，文本未下发")
        }

        // Content factory: product facts in, script texts out.
        on("GET", "/content-factory/configs/{}/products") { r -> JSONObject().put("items", JSONArray(config(r).products)) }
        on("POST", "/content-factory/configs/{}/products") { r ->
            val config = config(r)
            if (r.json.optString("name").isBlank()) throw Fail(400, "NAME_REQUIRED", "请填写商品名称")
            val product = JSONObject(r.json.toString()).put("id", newId()).put("sortOrder", config.products.size)
            config.products += product
            product
        }
        on("PUT", "/content-factory/products/{}") { r ->
            val (_, product) = product(r)
            r.json.keys().forEach { product.put(it, r.json.get(it)) }
            product
        }
        on("DELETE", "/content-factory/products/{}") { r -> val (config, product) = product(r); config.products -= product; null }
        on("POST", "/content-factory/configs/{}/generate") { r ->
            val config = config(r)
            val products = config.products.filter { it.optString("id") in r.json.strings("productIds") }.ifEmpty { config.products }
            val counts = r.json.optJSONObject("counts")
            val made = r.json.strings("categories").flatMap { category ->
                val count = counts?.optInt(category, 3) ?: 3
                (0 until count).map { i -> Item(newId(), config.id, category, factoryText(category, products, i)) }
            }
            generated(config, made)
        }
        on("POST", "/content-factory/configs/{}/regenerate") { r ->
            val config = config(r)
            val category = r.json.optString("category")
            val targets = config.items.filter { it.moduleType == category && !it.locked }
            targets.forEach { it.text = factoryText(category, config.products, it.version); it.version++ }
            generated(config, targets, added = false)
        }
        on("POST", "/content-factory/items/{}/regenerate") { r ->
            val (config, item) = item(r)
            if (item.locked) throw Fail(409, "ITEM_LOCKED", "话术已锁定")
            item.text = factoryText(item.moduleType, config.products, item.version)
            item.version++
            generated(config, listOf(item), added = false)
        }
        on("POST", "/content-factory/items/{}/lock") { r -> val (c, item) = item(r); item.locked = r.json.optBoolean("locked"); itemJson(c, item) }
        on("POST", "/content-factory/items/{}/copy") { r ->
            val (config, item) = item(r)
            val copy = Item(newId(), config.id, item.moduleType, item.text)
            config.items += copy
            itemJson(config, copy)
        }
        on("POST", "/content-factory/configs/{}/copy") { r ->
            val source = config(r)
            val name = r.json.optString("newConfigName").ifBlank { "${source.name} 副本" }
            val copy = Config("cfg-${UUID.randomUUID()}", r.acc, name, source.customerId)
            copy.profile = JSONObject(source.profile.toString()); copy.voiceId = source.voiceId
            source.items.forEach { copy.items += Item(newId(), copy.id, it.moduleType, it.text) }
            copy.roleProfile = source.roleProfile?.let { JSONObject(it.toString()) }
            configs[copy.id] = copy
            JSONObject().put("sourceConfigId", source.id).put("configId", copy.id).put("customerId", copy.customerId).put("name", name)
                .put("copiedItems", copy.items.size).put("copiedRoleProfile", copy.roleProfile != null).put("note", "音频未复制，需重新生成")
        }
        on("POST", "/content-factory/configs/{}/tts-batch") { r ->
            // An empty list means all the config's script items.
            val ids = r.json.strings("scriptItemIds").ifEmpty { config(r).items.map { it.id } }
            JSONObject().put("batchId", newId()).put("status", "FAILED").put("targetCount", ids.size).put("successCount", 0)
                .put("failedCount", ids.size).put("results", JSONArray(ids.map {
                    JSONObject().put("scriptItemId", it).put("success", false).put("error", "固定音频额度不足，请先开通服务")
                }))
        }
        on("POST", "/content-factory/configs/{}/speech-pack") { r -> speechPack(config(r)) }
        on("GET", "/content-factory/configs/{}/cache-sync") { r ->
            val config = config(r)
            val ready = config.items.filter { it.audio != null }
            JSONObject().put("configId", config.id).put("deviceId", r.q("deviceId").toIntOrNull() ?: 0).put("state", "DEVICE_OFFLINE")
                .put("cacheState", "NOT_SYNCED").put("cacheConfigId", config.id).put("packageVersion", "${config.id}-r${config.revision}")
                .put("expectedCount", ready.size).put("readyCount", 0).put("failedCount", 0).put("usedBytes", 0L)
                .put("capacityBytes", CAPACITY).put("deviceSpaceInsufficient", ready.sumOf { it.audio!!.size } > CAPACITY)
                .put("updatedAt", java.time.Instant.now().toString())
        }
        on("POST", "/content-factory/configs/{}/artifacts") { r ->
            val config = config(r)
            if (config.products.isEmpty()) throw Fail(400, "NO_PRODUCTS", "请先录入商品资料")
            val digest = sha256(config.products.joinToString("|").toByteArray()).take(12)
            JSONObject().put("milestoneId", "ms-$digest").put("skillConfigId", "skill-${config.id}-$digest")
        }
        on("POST", "/content-factory/configs/{}/speech-pack/enqueue") { r ->
            val config = config(r)
            val texts = config.items.filter { it.enabled }.map { it.id }
            r.acc.pendingSlots += texts
            JSONObject().put("scriptCount", texts.size)
        }
        on("POST", "/content-factory/speech-pack/connect-pending") { r ->
            val taken = r.acc.pendingSlots.size
            r.acc.pendingSlots.clear()
            JSONObject().put("slotCount", taken)
        }
        on("POST", "/content-factory/configs/{}/oneshot-tts") { r ->
            val config = config(r)
            val item = config.items.firstOrNull { it.enabled } ?: throw Fail(400, "NO_SCRIPT", "配置里没有可用话术")
            val url = store(UUID.randomUUID().toString(), wav(item.text, config.speed))
            JSONObject().put("payload", JSONObject().put("deviceId", r.json.optInt("deviceId")).put("text", item.text).toString())
                .put("audioUrl", url)
        }
    }

    // Helpers for the routes.

    private fun newAccount(phone: String, password: String, businessType: String) =
        Account("acc-${accounts.size + 1}", phone, password, businessType).also {
            it.reminders += JSONObject().put("id", UUID.randomUUID().toString()).put("message", "服务未开通，开通后才能开始直播").put("at", now())
        }

    private fun session(acc: Account, message: String): JSONObject {
        val token = "tok-${UUID.randomUUID()}"
        tokens[token] = acc
        return JSONObject().put("token", token).put("accountId", acc.id).put("username", acc.phone).put("message", message)
    }

    private fun entitlement(acc: Account) = JSONObject().put("summary", "服务未开通").put("serviceActive", false)
        .put("planStatus", "UNPAID").put("fixedTtsCharsBalance", 0).put("liveRealtimeCharsBalance", 0).put("scriptCharsBalance", 0)
        .put("mode", "managed").put("byokReady", false).put("byokSuspended", false).put("apiKeyBound", false)
        .put("cloneAttemptsTotal", 0).put("cloneAttemptsUsed", 0).put("accountId", acc.id)

    private fun cardRefused() = Fail(400, "CARD_INVALID", "卡密无效或已被使用")

    private fun remoteControl(acc: Account) = JSONObject().put("revision", acc.remoteRevision).put("state", JSONObject(acc.remoteState.toString()))

    private fun supportMessage(content: String, mediaType: String, mediaId: String) = JSONObject().put("id", UUID.randomUUID().toString())
        .put("sender", "user").put("content", content).put("at", now()).put("mediaType", mediaType).put("mediaId", mediaId)

    private fun checkLease(acc: Account, body: JSONObject): Lease {
        val lease = acc.lease
        if (lease == null || lease.expiresAt < now() || lease.epoch != body.optLong("leaseEpoch") || lease.token != body.optString("leaseToken")) {
            if (body.optLong("leaseEpoch") == 0L && body.optString("leaseToken").isBlank() && lease == null) return Lease(0, "", "", "", 0)
            throw Fail(409, "LEASE_LOST", "导播租约已失效")
        }
        return lease
    }

    private fun roomSession(r: Req) = r.acc.roomSessions[r.params[0]] ?: throw Fail(404, "SESSION_NOT_FOUND", "直播间连接不存在")

    private fun config(r: Req): Config = configs[r.params[0]]?.takeIf { it.owner == r.acc } ?: throw Fail(404, "CONFIG_NOT_FOUND", "配置不存在")

    private fun item(r: Req): Pair<Config, Item> {
        for (config in configs.values) if (config.owner == r.acc) config.items.firstOrNull { it.id == r.params[0] }?.let { return config to it }
        throw Fail(404, "ITEM_NOT_FOUND", "话术不存在")
    }

    private fun product(r: Req): Pair<Config, JSONObject> {
        for (config in configs.values) if (config.owner == r.acc) config.products.firstOrNull { it.optString("id") == r.params[0] }?.let { return config to it }
        throw Fail(404, "PRODUCT_NOT_FOUND", "商品不存在")
    }

    private fun Config.touch() { revision++; updatedAt = now() }

    private fun Item.touch() { updatedAt = now() }

    private fun attach(item: Item, bytes: ByteArray, source: String, label: String?) {
        if (bytes.isEmpty()) throw Fail(400, "EMPTY_AUDIO", "音频为空")
        item.audio = bytes; item.audioId = "aud-${UUID.randomUUID()}"; item.audioStatus = "READY"; item.audioSource = source
        item.audioText = item.text; item.managementLabel = label ?: item.managementLabel
        audio[item.audioId] = bytes
    }

    private fun itemJson(config: Config, item: Item) = JSONObject().put("scriptItemId", item.id).put("packageId", "${config.id}-${item.moduleType}")
        .put("moduleType", item.moduleType).put("text", item.text).put("enabled", item.enabled)
        .put("audioStatus", if (item.audio != null && item.audioText != item.text) "STALE" else item.audioStatus).put("audioId", item.audioId)
        .putOpt("audioSourceType", item.audioSource).putOpt("managementLabel", item.managementLabel).put("version", item.version)
        .put("durationMs", item.audio?.let { wavDurationMs(it) } ?: 0L).put("voiceId", config.voiceId).put("speed", config.speed)
        .put("volume", config.volume).put("pitch", config.pitch).put("locked", item.locked)
        .put("createdAt", item.createdAt.toString()).put("updatedAt", item.updatedAt.toString())

    private fun snapshot(config: Config) = JSONObject().put("configId", config.id).put("customerId", config.customerId)
        .put("syncState", "FORMAL_SERVER").putOpt("deviceId", config.deviceId).put("revision", config.revision).put("configName", config.name)
        .put("profileJson", config.profile.toString()).put("configJson", config.document.toString()).put("voiceProfileId", config.voiceId)
        .put("coldSummary", JSONObject().put("coldCount", config.items.count { it.moduleType == "COLD" })
            .put("audioReadyCount", config.items.count { it.moduleType == "COLD" && it.audio != null }))
        .put("createdAt", config.createdAt).put("updatedAt", config.updatedAt)
        .put("scriptItems", JSONArray(config.items.map { itemJson(config, it) }))
        .put("fixedAudioAssets", JSONArray(config.items.filter { it.audio != null }.map {
            JSONObject().put("audioId", it.audioId).put("scriptItemId", it.id).put("source", it.audioSource).put("status", "READY")
                .put("audioUrl", "/director/audio/${it.audioId}").put("format", "wav").put("fileSize", it.audio!!.size.toLong())
                .put("durationMs", wavDurationMs(it.audio!!)).put("sha256", sha256(it.audio!!)).put("consumedChars", 0)
                .put("cacheEligible", true).put("createdAt", it.createdAt.toString()).put("updatedAt", it.updatedAt.toString())
        }))

    private fun speechPack(config: Config): JSONObject {
        val ready = config.items.filter { it.audio != null }
        var budget = CAPACITY
        val selected = ready.filter { item -> (item.audio!!.size <= budget).also { if (it) budget -= item.audio!!.size } }
        val missing = config.items.filter { it.audio == null }
        return JSONObject().put("packId", "pack-${config.id}").put("packVersion", "${config.id}-r${config.revision}").put("status", "BUILT")
            .put("totalScriptCount", config.items.size).put("audioReadyCount", ready.size).put("missingAudioCount", missing.size)
            .put("totalBytes", ready.sumOf { it.audio!!.size }).put("cacheEligibleBytes", selected.sumOf { it.audio!!.size })
            .put("selectedForSyncCount", selected.size).put("categoryDistribution", JSONObject(config.items.groupingBy { it.moduleType }.eachCount()))
            .put("capacityBytes", CAPACITY).put("maxItems", 500).put("currentDeviceUsage", 0L)
            .put("projectedPostSyncUsage", selected.sumOf { it.audio!!.size }).put("unsyncedCount", missing.size)
            .put("unsyncedItems", JSONArray(missing.map { JSONObject().put("scriptItemId", it.id).put("category", it.moduleType).put("reason", "MISSING_AUDIO") }))
            .put("selectedItemIds", JSONArray(selected.map { it.id }))
    }

    private fun generated(config: Config, items: List<Item>, added: Boolean = true): JSONObject {
        if (added) config.items += items
        config.touch()
        val lengths = items.map { it.text.length }
        return JSONObject().put("batchId", newId()).put("generationRequestId", UUID.randomUUID().toString()).put("status", "COMPLETED")
            .put("generated", items.size).put("deduped", 0).put("risk", 0).put("failed", 0)
            .put("avgChars", if (lengths.isEmpty()) 0 else lengths.sum() / lengths.size).put("maxChars", lengths.maxOrNull() ?: 0)
            .put("categories", JSONObject(items.groupingBy { it.moduleType }.eachCount())).put("riskItems", JSONArray())
            .put("provider", "stand-in").put("model", "stand-in-llm")
            .put("quality", JSONObject().put("passed", items.size).put("failed", 0).put("avgScore", 80))
    }

    private fun factoryText(category: String, products: List<JSONObject>, index: Int): String {
        if (products.isEmpty()) throw Fail(400, "NO_PRODUCTS", "请先录入商品资料")
        val p = products[index % products.size]
        val line = productLine(p.optString("name"), p.optString("price"), p.optString("sellingPoints"), p.optString("logistics"), p.optString("afterSale"))
        return when (category) {
            "WELCOME" -> "欢迎{NAME}，今天给大家带来$line"
            "URGENCY" -> "${p.optString("name")}库存不多了，$line"
            else -> line
        } + if (index >= products.size) "（第${index / products.size + 1}遍）" else ""
    }

    private fun productLine(name: String, price: String, points: String, shipping: String, afterSale: String) =
        listOf("「$name」", price.takeIf { it.isNotBlank() }?.let { "只要$it" }, points.ifBlank { null }, shipping.ifBlank { null },
            afterSale.ifBlank { null }).filterNotNull().joinToString("，") + "。"

    private fun replyText(b: JSONObject): String {
        val message = b.optString("message").trim()
        if (message.isBlank()) throw Fail(400, "EMPTY_MESSAGE", "弹幕内容为空")
        val name = b.optString("audienceName").ifBlank { "这位朋友" }
        val facts = b.optString("productContext").trim()
        return "$name，你问的「$message」" + if (facts.isNotBlank()) "：$facts" else "，主播马上为你解答。"
    }

    private fun store(id: String, wav: ByteArray): String {
        audio[id] = wav
        return "/tts/audio?generationRequestId=$id"
    }

    private fun newId() = UUID.randomUUID().toString().take(12)

    private fun JSONObject.strings(key: String) = optJSONArray(key)?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()

    private fun JSONObject.objects(key: String) = optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()

    companion object {
        const val BACKEND_VERSION = "22.5.7"
        private const val JSON_TYPE = "application/json; charset=utf-8"
        private const val LEASE_MS = 90_000L
        private const val HEARTBEAT_MS = 15_000L
        private const val CAPACITY = 8 * 1024 * 1024
        /** Script-item type of each module of an uploaded director config, as the app's BACKEND_SCRIPT_TYPES maps them. */
        private val REPORTED_TYPES = mapOf("coldScene" to "COLD", "salesPush" to "URGENCY", "welcome" to "WELCOME",
            "like" to "LIKE", "follow" to "FOLLOW", "timed" to "TIME")
        private const val RATE = 16_000

        private fun now() = System.currentTimeMillis()

        private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")

        fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /** 16 kHz mono 16-bit PCM: 150 ms per character at speed 1 (a tone from the character, silence for spaces and punctuation). */
        fun wav(text: String, speed: Double = 1.0): ByteArray {
            val perChar = (RATE * 0.15 / speed.coerceIn(0.5, 2.0)).toInt()
            val pcm = ByteBuffer.allocate(text.length * perChar * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (c in text) {
                val freq = 220.0 + (c.code % 48) * 15
                for (i in 0 until perChar) {
                    pcm.putShort(if (c.isLetterOrDigit()) (sin(2 * PI * freq * i / RATE) * 6000).toInt().toShort() else 0)
                }
            }
            val data = pcm.array()
            val out = ByteArrayOutputStream()
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            header.put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVE".toByteArray()).put("fmt ".toByteArray())
                .putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(data.size)
            out.write(header.array()); out.write(data)
            return out.toByteArray()
        }

        fun wavDurationMs(wav: ByteArray): Long = if (wav.size < 44 || String(wav, 0, 4) != "RIFF") 0L
            else (wav.size - 44) * 1000L / (RATE * 2)
    }
}
