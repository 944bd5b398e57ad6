// Stands in for the platform-managed compute gateway that ManagedGatewayClient calls at ApiModeSettings.managedGatewayBaseUrl
// with the customer token: GET /api/v1/ping, /api/v1/balance; POST /api/v1/llm/generate, /api/v1/tts/generate,
// /api/v1/tts/preview (audio served back at /api/v1/audio/<id>.wav). Customers and their points are kept in memory;
// each call is charged from the balance. Texts are built from the prompt, audio is a WAV made from the text.
package stubs

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class ManagedGatewayStub : PlatformStubBase() {
    private class Customer(val name: String, var points: Int)

    private val customers = ConcurrentHashMap<String, Customer>()
    private val audio = ConcurrentHashMap<String, ByteArray>()

    init {
        start()
    }

    /** Opens an account with the given points and returns its customer token. */
    fun addCustomer(name: String, points: Int): String =
        UUID.randomUUID().toString().also { customers[it] = Customer(name, points) }

    override fun handle(call: Call): Reply {
        if (call.method == "GET" && call.path.startsWith("/api/v1/audio/")) {
            val bytes = audio[call.path.removePrefix("/api/v1/audio/").removeSuffix(".wav")] ?: return error(404, "音频不存在")
            return Reply(200, bytes, "audio/wav")
        }
        val customer = customers[call.bearer()] ?: return error(401, "客户 token 无效")
        return when (call.path) {
            "/api/v1/ping" -> json(200, JSONObject().put("ok", true).put("message", "${customer.name} 已连接平台网关"))
            "/api/v1/balance" -> json(200, JSONObject()
                .put("customer_name", customer.name)
                .put("balance_points", customer.points.toString())
                .put("balance_amount", "%.2f".format(customer.points / 100.0))
                .put("currency", "CNY")
                .put("status", if (customer.points > 0) "active" else "insufficient"))
            "/api/v1/llm/generate" -> generate(customer, call.json())
            "/api/v1/tts/generate", "/api/v1/tts/preview" -> tts(customer, call.json())
            else -> error(404, "未知接口 ${call.path}")
        }
    }

    private fun charge(customer: Customer, points: Int): Boolean = synchronized(customer) {
        if (customer.points < points) return false
        customer.points -= points
        true
    }

    private fun generate(customer: Customer, req: JSONObject): Reply {
        val prompt = req.optString("prompt")
        val facts = facts(prompt)
        if (facts.isEmpty()) return error(400, "prompt 为空")
        if (!charge(customer, prompt.length / 10 + 1)) return error(402, "余额不足")
        // The answer restates each fact of the prompt as one script line.
        val content = facts.take(req.optInt("max_tokens", 2000).coerceAtLeast(1))
            .mapIndexed { i, fact -> "${i + 1}. 家人们，$fact" }
            .joinToString("\n")
        return json(200, JSONObject().put("content", content).put("model", req.optString("model")))
    }

    private fun tts(customer: Customer, req: JSONObject): Reply {
        val text = req.optString("text").trim()
        if (text.isBlank()) return error(400, "text 为空")
        if (!charge(customer, text.length)) return error(402, "余额不足")
        val id = UUID.randomUUID().toString()
        audio[id] = wav(text, req.optString("voice_id"))
        return json(200, JSONObject()
            .put("audio_url", "$baseUrl/api/v1/audio/$id.wav")
            .put("text_chars", text.length)
            .put("charged_points", text.length)
            .put("balance_points", customer.points))
    }
}
