/*
 * Posts three comments to a CommentCollectorStub, two for room-9 and one for room-7.
 * LiveCommentConnectorClient must fetch only room-9's comments, in post order. After acknowledging
 * up to the last returned id, a second fetch finds nothing.
 */
package com.belnerel.liveassistant.data.remote

import com.belnerel.liveassistant.domain.live.LiveCommentConnectorSettings
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.CommentCollectorStub

class LiveCommentConnectorClientTest {
    @Test
    fun postedCommentsAreFetchedUntilAcknowledged() = runBlocking {
        CommentCollectorStub("collector-1").use { collector ->
            collector.post("room-9", "老张", "有运费险吗")
            // post returns an id for the event, and the last id is later acknowledged.
            val last = collector.post("room-9", "丽丽", "什么时候发货")
            collector.post("room-7", "别的房间", "不该收到")
            val settings = LiveCommentConnectorSettings(
                configId = "c1", enabled = true, liveRoomId = "room-9",
                serverUrl = collector.eventsUrl, collectorToken = "collector-1"
            )
            val client = LiveCommentConnectorClient()
            val fetched = client.fetchOnce(settings)
            // fetched.message is the assertion message, shown if the fetch fails.
            assertTrue(fetched.message, fetched.success)
            val data = JSONObject(fetched.payload).getJSONArray("data")
            assertEquals(listOf("有运费险吗", "什么时候发货"), List(data.length()) { data.getJSONObject(it).getString("content") })

            // Acknowledging the last event id clears both room-9 comments, so the next fetch
            // returns an empty data array.
            assertTrue(client.acknowledgeCollectorEvents(settings, last.toString()))
            assertEquals(0, JSONObject(client.fetchOnce(settings).payload).getJSONArray("data").length())
        }
    }
}
