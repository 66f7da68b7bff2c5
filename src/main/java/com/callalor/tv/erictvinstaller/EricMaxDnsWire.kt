package com.callalor.tv.erictvinstaller

import java.io.ByteArrayOutputStream

/**
 * Pure wire-format (RFC 1035) encoder/decoder for the in-app resolver.
 * No I/O: every function only transforms bytes.
 */
internal object EricMaxDnsWire {

    const val TYPE_A = 1
    const val TYPE_AAAA = 28
    const val RCODE_OK = 0
    const val RCODE_NO_SUCH_NAME = 3

    /**
     * Per-node outcome for one query. RCODE 3 (NXDOMAIN) is definitive,
     * any other non-zero rcode is a name failure, and an rcode-0 answer
     * without A records still consults the AAAA answer before giving up.
     */
    enum class NodeVerdict { ADDRESSES, NO_SUCH_NAME, NAME_FAILURE, UNREADABLE }

    /** Combine the A and (when attempted) AAAA per-qtype verdicts into
     *  one whole-domain node verdict. */
    fun nodeVerdict(a: Parsed, aaaa: Parsed?): NodeVerdict = when {
        a.rcode != RCODE_OK && a.rcode != RCODE_NO_SUCH_NAME -> NodeVerdict.NAME_FAILURE
        a.rcode == RCODE_NO_SUCH_NAME -> NodeVerdict.NO_SUCH_NAME
        a.records.isNotEmpty() -> NodeVerdict.ADDRESSES
        aaaa == null -> NodeVerdict.UNREADABLE
        aaaa.rcode != RCODE_OK && aaaa.rcode != RCODE_NO_SUCH_NAME -> NodeVerdict.NAME_FAILURE
        aaaa.records.isNotEmpty() -> NodeVerdict.ADDRESSES
        else -> NodeVerdict.NO_SUCH_NAME
    }

    /** Trims, drops trailing dots and lowercases a host name. */
    fun normalizeHost(hostname: String): String =
        hostname.trim().trimEnd('.').lowercase()

    /** True for IP literals (bracketed, containing ':' or dotted digits only). */
    fun isLiteral(host: String): Boolean =
        ':' in host || host.startsWith("[") || (host.isNotEmpty() && host.all { it.isDigit() || it == '.' })

    /** Valid names we are willing to put on the wire. */
    fun isResolvableName(host: String): Boolean {
        if (host.isEmpty() || host == "localhost" || isLiteral(host)) return false
        if (host.length > 253) return false
        return host.split('.').all { label ->
            label.isNotEmpty() && label.length <= 63 &&
                    label.all { it.code in 33..126 }
        }
    }

    /** Build a single-question recursion-desired query. */
    fun buildQuery(id: Int, host: String, type: Int): ByteArray? {
        if (!isResolvableName(host)) return null
        val out = ByteArrayOutputStream()
        out.write((id ushr 8) and 0xFF)
        out.write(id and 0xFF)
        out.write(0x01) // flags: RD
        out.write(0x00)
        out.write(0x00) // qdcount
        out.write(0x01)
        out.write(0x00) // ancount
        out.write(0x00)
        out.write(0x00) // nscount
        out.write(0x00)
        out.write(0x00) // arcount
        out.write(0x00)
        for (label in host.split('.')) {
            val bytes = label.toByteArray(Charsets.US_ASCII)
            out.write(bytes.size)
            out.write(bytes, 0, bytes.size)
        }
        out.write(0x00)
        out.write((type ushr 8) and 0xFF)
        out.write(type and 0xFF)
        out.write(0x00) // qclass IN
        out.write(0x01)
        return out.toByteArray()
    }

    class Parsed(val rcode: Int, val records: List<ByteArray>, val ttlMs: Long)

    /** Parse a response. Returns null for anything that is not a
     *  well-formed, matching answer. */
    fun parseResponse(
        buf: ByteArray,
        len: Int,
        expectedId: Int,
        type: Int,
        defaultTtlMs: Long,
    ): Parsed? {
        if (len < 12 || len > buf.size) return null
        val responseId = ((buf[0].toInt() and 0xFF) shl 8) or (buf[1].toInt() and 0xFF)
        if (responseId != (expectedId and 0xFFFF)) return null
        if ((buf[2].toInt() and 0x80) == 0) return null // QR bit: it IS a response
        val rcode = buf[3].toInt() and 0x0F
        val qdcount = ((buf[4].toInt() and 0xFF) shl 8) or (buf[5].toInt() and 0xFF)
        val ancount = ((buf[6].toInt() and 0xFF) shl 8) or (buf[7].toInt() and 0xFF)
        var off = 12
        repeat(qdcount) {
            off = skipName(off, len, buf)
            off += 4
        }
        val records = mutableListOf<ByteArray>()
        val wantedLength = if (type == TYPE_A) 4 else 16
        var ttlMs = Long.MAX_VALUE
        repeat(ancount) {
            off = skipName(off, len, buf)
            if (off + 10 > len) return@repeat
            val rtype = ((buf[off].toInt() and 0xFF) shl 8) or (buf[off + 1].toInt() and 0xFF)
            val ttl = ((buf[off + 4].toLong() and 0xFF) shl 24) or
                    ((buf[off + 5].toLong() and 0xFF) shl 16) or
                    ((buf[off + 6].toLong() and 0xFF) shl 8) or
                    (buf[off + 7].toLong() and 0xFF)
            val rdlen = ((buf[off + 8].toInt() and 0xFF) shl 8) or (buf[off + 9].toInt() and 0xFF)
            off += 10
            if (rtype == type && rdlen == wantedLength && off + rdlen <= len) {
                records += buf.copyOfRange(off, off + rdlen)
                ttlMs = minOf(ttlMs, ttl * 1000L)
            }
            off += rdlen
        }
        return Parsed(rcode, records, if (ttlMs == Long.MAX_VALUE) defaultTtlMs else ttlMs)
    }

    /** Skip one (possibly compressed) name; returns the offset just past
     *  it. A truncated name yields an offset at or beyond len, which the
     *  caller's bounds checks reject. */
    private fun skipName(start: Int, len: Int, buf: ByteArray): Int {
        var off = start
        while (off < len) {
            val b = buf[off].toInt() and 0xFF
            if (b == 0) return off + 1
            if ((b and 0xC0) == 0xC0) return off + 2 // a pointer ends the name
            off += b + 1
        }
        return off
    }
}
