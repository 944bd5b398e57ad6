package com.belnerel.liveassistant.collector

import com.belnerel.liveassistant.collector.douyin.DouyinLiveEvent
import com.belnerel.liveassistant.collector.douyin.DouyinRoomCollector
import com.belnerel.liveassistant.collector.douyin.DouyinRoomResolver
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import stubs.DouyinStandIn

class DouyinRoomCollectorTest {
    private lateinit var douyin: DouyinStandIn
    private lateinit var previousTls: SSLContext
    private val previousHttp = DouyinRoomResolver.http

    @Before fun setUp() {
        douyin = DouyinStandIn().start()
        previousTls = douyin.routeDefaultTls()
        DouyinRoomResolver.http = douyin.client()
    }

    @After fun tearDown() {
        DouyinRoomResolver.http = previousHttp
        SSLContext.setDefault(previousTls)
        douyin.close()
    }

    @Test fun resolverReadsRoomIdAndTtwidFromTheLivePage() {
        val roomId = douyin.openRoom("880011")
        val resolved = DouyinRoomResolver.resolve("880011")
        assertEquals(roomId, resolved.roomId)
        assertTrue(resolved.ttwid.isNotBlank())
        // A room that is not on air has no roomId on its page.
        assertEquals("", DouyinRoomResolver.resolve("https://live.douyin.com/990022").roomId)
    }

    @Test fun collectorReceivesChatAndAcksIt() {
        val roomId = douyin.openRoom("880011")
        val resolved = DouyinRoomResolver.resolve("live.douyin.com/880011")
        val events = LinkedBlockingQueue<DouyinLiveEvent>()
        val collector = DouyinRoomCollector(signatureProvider = { url -> url.length.toString(16) })
        collector.onEvent = { events += it }
        collector.start(resolved.roomId, resolved.ttwid)
        try {
            assertEquals(roomId, douyin.connected.poll(20, TimeUnit.SECONDS))
            val logId = douyin.pushChat(roomId, userId = -2L, nick = "小王", content = "多少钱")
            val event = events.poll(10, TimeUnit.SECONDS)
            assertNotNull(event)
            assertEquals(listOf("comment", "18446744073709551614", "小王", "多少钱"), listOf(event!!.type, event.userId, event.nick, event.content))
            val ack = douyin.acks.poll(10, TimeUnit.SECONDS)
            assertEquals(logId, ack?.logId)
            assertEquals("internal_src:dim|wss_push_room_id:$roomId|seq:$logId", ack?.internalExt)
        } finally {
            collector.stop()
        }
    }
}
