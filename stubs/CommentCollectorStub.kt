// Stands in for the live-comment collector's HTTP endpoints that LiveCommentConnectorClient polls (the serverUrl of
// LiveCommentConnectorSettings): GET /api/boss/events (since, roomId, X-Collector-Token, X-Max-Batch-Size) and
// POST /api/boss/ack {config_id,last_event_id,room_id}. It serves the comments posted to it, by `post` or by
// POST /api/boss/push {roomId,nickname,content}, until they are acknowledged.
package stubs

import org.json.JSONArray
import org.json.JSONObject

class CommentCollectorStub(private val token: String) : PlatformStubBase() {
    private class Comment(val id: Long, val roomId: String, val nickname: String, val content: String, val at: Long)

    private val comments = mutableListOf<Comment>()
    private val acked = mutableMapOf<String, Long>()

    init {
        start()
    }

    val eventsUrl: String get() = "$baseUrl/api/boss/events"

    fun post(roomId: String, nickname: String, content: String): Long = synchronized(this) {
        val id = (comments.lastOrNull()?.id ?: 0L) + 1
        comments += Comment(id, roomId, nickname, content, System.currentTimeMillis() / 1000)
        id
    }

    override fun handle(call: Call): Reply {
        if (call.path == "/api/boss/push") {
            val req = call.json()
            if (req.optString("content").isBlank()) return error(400, "content 为空")
            return json(200, JSONObject().put("id", post(req.optString("roomId"), req.optString("nickname"), req.optString("content"))))
        }
        if (call.header("X-Collector-Token") != token) return error(401, "采集端 token 不匹配")
        return when (call.path) {
            "/api/boss/events" -> events(call)
            "/api/boss/ack" -> ack(call.json())
            else -> error(404, "未知接口 ${call.path}")
        }
    }

    private fun events(call: Call): Reply = synchronized(this) {
        val room = call.query["roomId"].orEmpty()
        val since = call.query["since"]?.toLongOrNull() ?: 0L
        val max = call.header("X-Max-Batch-Size").toIntOrNull() ?: 50
        val data = JSONArray()
        comments.filter { (room.isBlank() || it.roomId == room) && it.at >= since && it.id > maxOf(acked[it.roomId] ?: 0L, acked[""] ?: 0L) }
            .take(max)
            .forEach {
                data.put(JSONObject().put("id", it.id.toString()).put("nickname", it.nickname).put("content", it.content)
                    .put("platform", "抖音").put("roomId", it.roomId).put("timestamp", it.at))
            }
        json(200, JSONObject().put("code", 0).put("data", data))
    }

    private fun ack(req: JSONObject): Reply = synchronized(this) {
        val last = req.optString("last_event_id").toLongOrNull() ?: return error(400, "last_event_id 无效")
        // A blank room_id acknowledges every room.
        val room = req.optString("room_id")
        acked[room] = maxOf(acked[room] ?: 0L, last)
        json(200, JSONObject().put("code", 0).put("acked", last))
    }
}
