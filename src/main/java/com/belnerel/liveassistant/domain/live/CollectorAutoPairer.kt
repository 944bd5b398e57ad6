package com.belnerel.liveassistant.domain.live

import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 采集器自动配对器。
 *
 * 1. 获取本地局域网所有 IPv4 地址
 * 2. 从每个 IP 派生 /24 子网，生成待探测 IP 列表
 * 3. 并发对每个 IP 的 8000 端口发 GET /api/collector/pair
 * 4. 找到能响应且 service == "boss-collector" 的 → 读取 token + rooms
 * 5. 构造 <base>/api/boss/events URL，优先返回 liveRoomId 与偏好匹配的结果
 */
object CollectorAutoPairer {

    /**
     * 配对成功后的结果：
     * - `serverUrl`：采集端事件地址（形如 `http://<ip>:8000/api/boss/events`）
     * - `token`：采集端返回的 token
     * - `rooms`：采集端当前配置的所有直播间
     * - `liveRoomId`：从 rooms 推断出的房间号（首个抖音直播间 URL 提取，否则取第一个房间 id）
     */
    data class PairResult(
        val serverUrl: String,
        val token: String,
        val rooms: List<PairRoom>,
        val liveRoomId: String = ""
    )

    data class PairRoom(
        val id: String,
        val name: String,
        val url: String
    )

    const val COLLECTOR_PORT = 8000

    /**
     * 自动发现并配对。
     *
     * 1. 枚举本机所有 IPv4 网卡 IP
     * 2. 对每个 IP 派生 /24 网段（x.x.x.1 ~ x.x.x.254）
     * 3. 并发 GET /api/collector/pair
     * 4. 优先返回有 rooms 且 liveRoomId 等于 hint 的结果，其次有 rooms 的，最后第一个响应
     *
     * @param preferredRoomIdHint 偏好的抖音号，用于匹配返回的 rooms
     * @param scanTimeoutMs 单 IP 超时，默认 900ms
     * @return PairResult（找到时）或 null（全网段无响应）
     */
    suspend fun discoverAndPair(
        preferredRoomIdHint: String = "",
        scanTimeoutMs: Int = 900
    ): PairResult? = withContext(Dispatchers.IO) {
        val candidateIps = localIpCandidates()
        if (candidateIps.isEmpty()) return@withContext null

        // 并发扫描
        val firstHits = coroutineScope {
            val tasks = candidateIps.map { ip ->
                async {
                    probeAndPair("http://$ip:$COLLECTOR_PORT", scanTimeoutMs)
                }
            }
            tasks.awaitAll().filterNotNull()
        }
        if (firstHits.isEmpty()) return@withContext null

        // 按 liveRoomId 匹配优先：有 rooms 且 liveRoomId 等于 hint 的优先
        firstHits.firstOrNull { it.rooms.isNotEmpty() && it.liveRoomId == preferredRoomIdHint }
            ?: firstHits.firstOrNull { it.rooms.isNotEmpty() }
            ?: firstHits.first()
    }

    /**
     * 对一个候选 base URL 发 /api/collector/pair 并解码。
     * 失败或不是 boss-collector 返回 null，其他网络错误（connect refused / timeout）也返回 null。
     */
    private fun probeAndPair(baseUrl: String, timeoutMs: Int): PairResult? {
        val url = URL("$baseUrl/api/collector/pair")
        var conn: HttpURLConnection? = null
        return try {
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                setRequestProperty("Accept", "application/json")
            }
            if (conn.responseCode != 200) return null
            val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val obj = JSONObject(body)
            if (obj.optInt("code", -1) != 0) return null
            if (obj.optString("service") != "boss-collector") return null
            val token = obj.optString("token").trim()
            val roomsArr = obj.optJSONArray("rooms")
            val rooms = mutableListOf<PairRoom>()
            if (roomsArr != null) {
                for (i in 0 until roomsArr.length()) {
                    val r = roomsArr.optJSONObject(i) ?: continue
                    rooms += PairRoom(
                        id = r.optString(""),
                        name = r.optString("name"),
                        url = r.optString("url")
                    )
                }
            }
            // 推断当前抖音号：rooms 里第一个 URL 含 live.douyin.com 的就是它；没有就取第一个 id
            val liveRoomId = rooms.firstOrNull { it.url.contains("live.douyin.com") && it.url.isNotBlank() }
                ?.let { extractLiveRoomIdFromUrl(it.url) }
                ?: rooms.firstOrNull()?.id.orEmpty()
            PairResult(
                serverUrl = "$baseUrl/api/boss/events",
                token = token,
                rooms = rooms,
                liveRoomId = liveRoomId
            )
        } catch (_: Exception) {
            null
        } finally {
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    /** 从抖音直播间 URL 里提取房间号：先看 room_id= 参数，再看最后一段路径。 */
    private fun extractLiveRoomIdFromUrl(url: String): String {
        val trimmed = url.trim().trimEnd(*charArrayOf())
        val idx = trimmed.indexOf("room_id=")
        if (idx >= 0) {
            var value = trimmed.substring(idx + "room_id=".length)
            val end = value.indexOfAny(charArrayOf())
            if (end >= 0) value = value.substring(0, end)
            if (value.matches(Regex(""))) return value
        }
        val slash = trimmed.lastIndexOf('/')
        if (slash in 0..(trimmed.length - 2)) {
            val tail = trimmed.substring(slash + 1)
            if (tail.matches(Regex(""))) return tail
        }
        return trimmed.substringAfterLast('/')
    }

    /**
     * 枚举本机所有 IPv4 地址并推导 /24 子网的所有 host（首尾各去掉）。
     * 去重合并。即使本机多网卡（Wi-Fi + 热点），也能覆盖。
     */
    private fun localIpCandidates(): List<String> {
        val locals = mutableListOf<String>()
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return emptyList()
            for (iface in interfaces) {
                if (iface.isLoopback || !iface.isUp) continue
                val addrs = iface.inetAddresses ?: continue
                for (addr in addrs) {
                    if (addr is Inet4Address && !addr.isLoopbackAddress) {
                        addr.hostAddress?.let { locals += it }
                    }
                }
            }
        } catch (_: Exception) {}

        val candidates = mutableSetOf<String>()
        for (ip in locals) {
            val parts = ip.split(*charArrayOf())
            if (parts.size != 4) continue
            val prefix = "${parts[0]}.${parts[1]}.${parts[2]}."
            for (last in 1..254) {
                candidates += prefix + last
            }
        }
        return candidates.toList()
    }
}
