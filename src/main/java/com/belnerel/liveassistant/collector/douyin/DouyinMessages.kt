/*
 * Decodes Douyin live push data in a protobuf-style wire format into frames, responses, raw
 * messages and live events, and encodes outgoing frames. Every decoder wraps its bytes in its own
 * DouyinWire.Reader and loops until the end. Each tag is split into a field number and a wire
 * type, known fields are kept, and all others are skipped by wire type. Nested records such as the
 * message, the user and the gift struct are read by a fresh decoder over the bytes returned by
 * readBytes. No state is shared between calls.
 */
package com.belnerel.liveassistant.collector.douyin

import java.io.IOException

/**
 * 抖音推送消息解码器。
 */
object DouyinMessages {
    /**
     * Fields missing from the input keep their defaults (logId 0, empty type and payload), so
     * empty bytes give a frame of all defaults. A repeated field keeps its last value.
     */
    fun decodeFrame(bytes: ByteArray): DouyinFrame {
        val r = DouyinWire.Reader(bytes)
        var logId = 0L
        var payloadType = ""
        var payload = byteArrayOf()
        while (!r.isEnd()) {
            val tag = r.readTag()
            // The low three bits are the wire type and the rest is the field number. For example,
            // tag 66 gives field 8 with wire type 2.
            val field = tag ushr 3; val wire = tag and 7
            when (field) {
                2 -> logId = r.readVarint().toLong()
                7 -> payloadType = r.readString()
                8 -> payload = r.readBytes()
                else -> r.skip(wire)
            }
        }
        return DouyinFrame(logId, payloadType, payload)
    }

    /**
     * logId is written as its unsigned bit pattern, so a negative value becomes a large varint.
     * Field 7 is written on every call. Field 8 is left out when payload is empty, and decodeFrame
     * reads that back as the same empty array.
     */
    @Throws(IOException::class)
    fun encodeFrame(logId: Long, payloadType: String, payload: ByteArray = byteArrayOf()): ByteArray =
        DouyinWire.Writer().apply {
            varintField(2, logId.toULong())
            stringField(7, payloadType)
            if (payload.isNotEmpty()) bytesField(8, payload)
        }.toByteArray()

    /**
     * Each occurrence of field 1 is decoded as a separate nested message and appended in stream
     * order. needAck is true for any nonzero varint in field 9.
     */
    fun decodeResponse(bytes: ByteArray): DouyinPushPayload {
        val r = DouyinWire.Reader(bytes)
        val messages = mutableListOf<DouyinRawMessage>()
        var internalExt = ""
        var needAck = false
        while (!r.isEnd()) {
            val tag = r.readTag()
            val field = tag ushr 3; val wire = tag and 7
            when (field) {
                1 -> messages += decodeMessage(r.readBytes())
                5 -> internalExt = r.readString()
                9 -> needAck = r.readVarint() != 0UL
                else -> r.skip(wire)
            }
        }
        return DouyinPushPayload(messages, internalExt, needAck)
    }

    /**
     * Reads a method name (field 1) and a payload (field 2); both are empty when absent.
     */
    private fun decodeMessage(bytes: ByteArray): DouyinRawMessage {
        val r = DouyinWire.Reader(bytes)
        var method = ""
        var payload = byteArrayOf()
        while (!r.isEnd()) {
            val tag = r.readTag()
            val field = tag ushr 3; val wire = tag and 7
            when (field) {
                1 -> method = r.readString()
                2 -> payload = r.readBytes()
                else -> r.skip(wire)
            }
        }
        return DouyinRawMessage(method, payload)
    }

    // 秒级时间戳换算为毫秒；非正数记为 0。
    fun normTs(raw: Long): Long = if (raw <= 0) 0 else if (raw < 1_000_000_000_000L) raw * 1000 else raw

    /**
     * The user fields default to an empty id and the nick 观众 when field 2 is absent. Field 15 is
     * normalized to milliseconds (1_600_000_000 becomes 1_600_000_000_000) and stored in both
     * timestamps, or 0 when missing.
     */
    fun decodeChat(bytes: ByteArray): DouyinLiveEvent {
        val r = DouyinWire.Reader(bytes)
        var userId = ""
        var nick = "观众"
        var content = ""
        var ts = 0L
        while (!r.isEnd()) {
            val tag = r.readTag()
            val field = tag ushr 3; val wire = tag and 7
            when (field) {
                2 -> decodeUser(r.readBytes()) { id, name ->
                    userId = id
                    nick = name
                }
                3 -> content = r.readString()
                15 -> ts = normTs(r.readVarint().toLong())
                else -> r.skip(wire)
            }
        }
        return DouyinLiveEvent("comment", userId, nick, content = content, receivedAt = ts, rawEventTimeMs = ts)
    }

    fun decodeGift(bytes: ByteArray): DouyinLiveEvent {
        val r = DouyinWire.Reader(bytes)
        var userId = ""
        var nick = "观众"
        var giftName = ""
        var giftCount = 0
        var comboCount = 0
        while (!r.isEnd()) {
            val tag = r.readTag()
            val field = tag ushr 3; val wire = tag and 7
            when (field) {
                5 -> giftCount = r.readVarint().toInt()
                6 -> comboCount = r.readVarint().toInt()
                7 -> decodeUser(r.readBytes()) { id, name ->
                    userId = id
                    nick = name
                }
                // The gift name is field 16 of the nested gift struct; it stays empty if that
                // struct or field is missing.
                15 -> giftName = decodeGiftStruct(r.readBytes())
                else -> r.skip(wire)
            }
        }
        // 取两个计数与 1 中的最大值。
        val count = maxOf(comboCount, maxOf(giftCount, 1))
        // For example, giftCount 0 and comboCount 0 give 1, while giftCount 3 and comboCount 5
        // give 5.
        return DouyinLiveEvent("gift", userId, nick, giftName = giftName, giftCount = count)
    }

    /**
     * Returns an empty string when field 16 never appears.
     */
    private fun decodeGiftStruct(bytes: ByteArray): String {
        val r = DouyinWire.Reader(bytes)
        var name = ""
        while (!r.isEnd()) {
            val tag = r.readTag()
            val field = tag ushr 3; val wire = tag and 7
            when (field) {
                16 -> name = r.readString()
                else -> r.skip(wire)
            }
        }
        return name
    }

    fun decodeLike(bytes: ByteArray): DouyinLiveEvent {
        val r = DouyinWire.Reader(bytes)
        var total = 0
        var userId = ""
        var nick = "观众"
        while (!r.isEnd()) {
            val tag = r.readTag()
            val field = tag ushr 3; val wire = tag and 7
            when (field) {
                // toInt keeps only the low 32 bits of the varint, so a total above Int range
                // wraps.
                2 -> total = r.readVarint().toInt()
                5 -> decodeUser(r.readBytes()) { id, name ->
                    userId = id
                    nick = name
                }
                else -> r.skip(wire)
            }
        }
        return DouyinLiveEvent("like", userId, nick, totalLike = total)
    }

    /**
     * Only the user record in field 2 is read, and the event type is fixed as "enter".
     */
    fun decodeMember(bytes: ByteArray): DouyinLiveEvent {
        var userId = ""
        var nick = "观众"
        val r = DouyinWire.Reader(bytes)
        while (!r.isEnd()) {
            val tag = r.readTag()
            val field = tag ushr 3; val wire = tag and 7
            when (field) {
                2 -> decodeUser(r.readBytes()) { id, name ->
                    userId = id
                    nick = name
                }
                else -> r.skip(wire)
            }
        }
        return DouyinLiveEvent("enter", userId, nick)
    }

    /**
     * Reads the same field-2 user layout as decodeMember but tags the event "follow".
     */
    fun decodeSocial(bytes: ByteArray): DouyinLiveEvent {
        var userId = ""
        var nick = "观众"
        val r = DouyinWire.Reader(bytes)
        while (!r.isEnd()) {
            val tag = r.readTag()
            val field = tag ushr 3; val wire = tag and 7
            when (field) {
                2 -> decodeUser(r.readBytes()) { id, name ->
                    userId = id
                    nick = name
                }
                else -> r.skip(wire)
            }
        }
        return DouyinLiveEvent("follow", userId, nick)
    }

    // User: 1=id (uint64), 3=nickname (string)
    private inline fun decodeUser(bytes: ByteArray, consume: (id: String, nick: String) -> Unit) {
        // Because the function is inline, consume runs once after the loop and can assign the
        // caller's local variables directly. An id of 0 is treated as absent and passed as an
        // empty string.
        val r = DouyinWire.Reader(bytes)
        var id = 0L
        var nick = "观众"
        while (!r.isEnd()) {
            val tag = r.readTag()
            val field = tag ushr 3; val w = tag and 7
            when {
                field == 1 -> id = r.readVarint().toLong()
                field == 3 -> nick = r.readString()
                else -> r.skip(w)
            }
        }
        // 抖音 uid 是无符号 64 位数字；符号化后会出现负数。
        consume(if (id == 0L) "" else java.lang.Long.toUnsignedString(id), nick)
    }

    /** 根据 WebcastXxx 方法名分发到对应 decode*。 */
    fun dispatch(method: String, payload: ByteArray): DouyinLiveEvent? = when (method) {
        "WebcastChatMessage" -> decodeChat(payload)
        "WebcastGiftMessage" -> decodeGift(payload)
        "WebcastLikeMessage" -> decodeLike(payload)
        "WebcastMemberMessage" -> decodeMember(payload)
        "WebcastSocialMessage" -> decodeSocial(payload)
        else -> null
    }
}
