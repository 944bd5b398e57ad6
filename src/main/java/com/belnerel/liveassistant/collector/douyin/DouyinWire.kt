/*
 * Reads and writes protobuf wire format by hand. A tag holds field number and wire type as (field
 * shl 3) or wire, the layout Writer.tag produces. Reader walks one byte array with a cursor: the
 * caller reads a tag, then reads that field or calls skip. Every read checks bounds and throws
 * IOException on truncated or malformed input. Writer appends tagged fields to an in-memory
 * buffer, and toByteArray returns everything written so far.
 */
package com.belnerel.liveassistant.collector.douyin

import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * protobuf 线格式的最小读写：varint(0)、64 位(1)、length-delimited(2)、32 位(5)。
 */
object DouyinWire {
    class Reader(private val bytes: ByteArray) {
        private var pos = 0

        fun isEnd(): Boolean = pos >= bytes.size

        fun readTag(): Int = readVarint().toInt()

        /**
         * Base-128, low bits first: each byte adds its low 7 bits, and a set high bit means more
         * follow. Bytes AC 02 give 0x2C + (2 shl 7) = 300. A continuation bit on the tenth byte
         * makes the next pass fail as malformed.
         */
        fun readVarint(): ULong {
            var result = 0UL
            var shift = 0
            while (true) {
                if (pos >= bytes.size) throw IOException("truncated varint")
                if (shift >= 64) throw IOException("malformed varint")
                val b = bytes[pos++].toInt() and 0xFF
                result = result or ((b and 0x7F).toULong() shl shift)
                if (b and 0x80 == 0) return result
                shift += 7
            }
        }

        fun readBytes(): ByteArray {
            val len = readVarint()
            // The length is compared as a ULong before toInt, so a length larger than the bytes
            // left fails as truncated.
            if (len > (bytes.size - pos).toULong()) throw IOException("truncated field")
            val out = bytes.copyOfRange(pos, pos + len.toInt())
            pos += len.toInt()
            return out
        }

        fun readString(): String = String(readBytes(), Charsets.UTF_8)

        /**
         * Wire types 1 and 5 move the cursor by 8 and 4 bytes. Types 3 and 4 (groups) and all
         * others are rejected.
         */
        fun skip(wire: Int) {
            when (wire) {
                0 -> readVarint()
                1 -> advance(8)
                2 -> readBytes()
                5 -> advance(4)
                else -> throw IOException("unsupported wire type $wire")
            }
        }

        private fun advance(n: Int) {
            if (n > bytes.size - pos) throw IOException("truncated field")
            pos += n
        }
    }

    class Writer {
        private val out = ByteArrayOutputStream()

        /**
         * Writes 7 bits per byte, low bits first, with 0x80 set on every byte but the last: 300
         * becomes AC 02, and 0 becomes a single 00.
         */
        private fun varint(value: ULong) {
            var v = value
            while (v >= 0x80UL) {
                out.write(((v and 0x7FUL) or 0x80UL).toInt())
                v = v shr 7
            }
            out.write(v.toInt())
        }

        /**
         * Field 1 with wire type 2 gives (1 shl 3) or 2 = 0x0A, one byte.
         */
        private fun tag(field: Int, wire: Int) = varint(((field shl 3) or wire).toULong())

        fun varintField(field: Int, value: ULong) {
            tag(field, 0)
            varint(value)
        }

        fun bytesField(field: Int, value: ByteArray) {
            tag(field, 2)
            varint(value.size.toULong())
            out.write(value)
        }

        fun stringField(field: Int, value: String) = bytesField(field, value.toByteArray(Charsets.UTF_8))

        fun toByteArray(): ByteArray = out.toByteArray()
    }
}
