/*
 * Callers walk 188-byte packets, using pid and payloadOffset to locate each payload start.
 * patPmtPid finds the PMT PID, and pmt maps each elementary PID to its stream type for isAudioType
 * and isVideoType. pcr90k reads clock values from adaptation fields, and pesPts90k and pesDts90k
 * read timestamps at PES starts. Malformed or short input is reported with -1, NO_VALUE or null.
 */
package com.callalor.tv.erictvinstaller.iptv

/**
 * Parseurs binaires MPEG-TS / PSI / PES : fonctions pures (aucun état).
 * Cet objet extrait les en-têtes bruts (pid, continuité, flags d'adaptation,
 * PCR/PTS/DTS, PAT/PMT, PES). Tout est stateless, hors-ligne, déterministe :
 * aucune horloge, aucun I/O, aucune dépendance plate-forme.
 */
internal object TsHeaders {
    /**
     * Fixed MPEG-TS packet length; each packet must begin with SYNC_BYTE.
     */
    const val PACKET_BYTES = 188
    const val SYNC_BYTE: Byte = 0x47

    /**
     * A sentinel for a missing timestamp; assembled PCR base, PTS and DTS values are unsigned and
     * never negative.
     */
    const val NO_VALUE = -1L
    const val TS_33_BITS_MASK = 0x1FFFFFFFFL

    /**
     * Reads a byte as 0–255; a plain toInt would make 0x80–0xFF negative.
     */
    private fun u(b: ByteArray, i: Int): Int = b[i].toInt() and 0xFF

    /**
     * The packet-field readers below do not check array bounds; the caller must supply a whole
     * packet at offset o.
     */
    fun isSync(b: ByteArray, o: Int) = b[o] == SYNC_BYTE
    /**
     * The 13-bit PID spans the low 5 bits of byte 1 and all of byte 2. For example, bytes 0x41
     * 0x00 give 256.
     */
    fun pid(b: ByteArray, o: Int) = ((u(b, o + 1) and 0x1F) shl 8) or u(b, o + 2)
    fun payloadUnitStart(b: ByteArray, o: Int) = (u(b, o + 1) and 0x40) != 0
    fun continuity(b: ByteArray, o: Int) = u(b, o + 3) and 0x0F
    fun hasAdaptation(b: ByteArray, o: Int) = (u(b, o + 3) and 0x20) != 0
    fun hasPayload(b: ByteArray, o: Int) = (u(b, o + 3) and 0x10) != 0
    fun scrambled(b: ByteArray, o: Int) = (u(b, o + 3) and 0xC0) != 0

    fun payloadOffset(b: ByteArray, o: Int): Int {
        if (!hasPayload(b, o)) return -1
        if (!hasAdaptation(b, o)) return 4
        // With an adaptation field, the payload starts after the 4-byte header, the length byte
        // and the field itself. Length 7 gives offset 12; length 183 reaches 188 and gives -1.
        val adapLen = u(b, o + 4)
        val off = 5 + adapLen
        return if (off >= PACKET_BYTES) -1 else off
    }

    /**
     * The flags byte at o+5 exists only when the adaptation length is at least 1.
     */
    fun discontinuityIndicator(b: ByteArray, o: Int) =
        hasAdaptation(b, o) && u(b, o + 4) >= 1 && (u(b, o + 5) and 0x80) != 0

    /** Indicateur d'accès aléatoire (RAI) du champ d'adaptation. */
    fun randomAccess(b: ByteArray, o: Int) =
        hasAdaptation(b, o) && u(b, o + 4) >= 1 && (u(b, o + 5) and 0x40) != 0

    fun pcr90k(b: ByteArray, o: Int): Long {
        if (!hasAdaptation(b, o)) return NO_VALUE
        val adapLen = u(b, o + 4)
        // The flags byte plus 6 PCR bytes require a length of at least 7, and flag 0x10 must mark
        // the PCR as present.
        if (adapLen < 7) return NO_VALUE
        if ((u(b, o + 5) and 0x10) == 0) return NO_VALUE
        // Only the 33-bit base is assembled, from bytes 6–9 and the top bit of byte 10. The 9-bit
        // extension is ignored, so the value counts 90 kHz ticks.
        val base =
            (u(b, o + 6).toLong() shl 25) or
                (u(b, o + 7).toLong() shl 17) or
                (u(b, o + 8).toLong() shl 9) or
                (u(b, o + 9).toLong() shl 1) or
                (u(b, o + 10).toLong() ushr 7)
        return base
    }

    fun firstPcr90k(bytes: ByteArray, start: Int, len: Int): Long {
        var o = start
        val end = start + len
        while (o + PACKET_BYTES <= end) {
            // A missing sync byte stops the scan with NO_VALUE instead of resyncing; a trailing
            // partial packet is not read.
            if (!isSync(bytes, o)) return NO_VALUE
            val v = pcr90k(bytes, o)
            if (v >= 0L) return v
            o += PACKET_BYTES
        }
        return NO_VALUE
    }

    /**
     * Requires the 00 00 01 start code, a stream id that carries the optional header, and the '10'
     * marker bits in byte 6. Returns the 2-bit PTS_DTS flags from byte 7: 2 means PTS only, 3
     * means PTS and DTS.
     */
    private fun pesPtsDtsFlags(b: ByteArray, p: Int, end: Int): Int {
        if (p < 0 || p + 9 > end) return -1
        if (u(b, p) != 0 || u(b, p + 1) != 0 || u(b, p + 2) != 1) return -1
        if (streamIdWithoutHeader(u(b, p + 3))) return -1
        if ((u(b, p + 6) and 0xC0) != 0x80) return -1
        return (u(b, p + 7) and 0xC0) ushr 6
    }

    /**
     * The 5-byte field carries 3, 15 and 15 timestamp bits separated by marker bits. The 0x0E and
     * 0xFE masks and the final shift drop those markers.
     */
    private fun timestamp33(b: ByteArray, p: Int): Long =
        ((u(b, p).toLong() and 0x0EL) shl 29) or
            (u(b, p + 1).toLong() shl 22) or
            ((u(b, p + 2).toLong() and 0xFEL) shl 14) or
            (u(b, p + 3).toLong() shl 7) or
            (u(b, p + 4).toLong() ushr 1)

    fun pesPts90k(b: ByteArray, p: Int, end: Int): Long {
        val flags = pesPtsDtsFlags(b, p, end)
        if (flags < 0 || (flags and 0x2) == 0) return NO_VALUE
        // The PTS follows the 9-byte fixed PES header.
        val pts0 = p + 9
        if (pts0 + 5 > end) return NO_VALUE
        return timestamp33(b, pts0)
    }

    /** Le DTS n'est présent que si les flags PTS/DTS valent 0b11. */
    fun pesDts90k(b: ByteArray, p: Int, end: Int): Long {
        if (pesPtsDtsFlags(b, p, end) != 0x3) return NO_VALUE
        // The DTS follows the 5-byte PTS, at offset 14.
        val dts0 = p + 14
        if (dts0 + 5 > end) return NO_VALUE
        return timestamp33(b, dts0)
    }

    fun patPmtPid(b: ByteArray, pStart: Int, end: Int): Int {
        if (pStart < 0 || pStart >= end) return -1
        val pointer = u(b, pStart)
        // The pointer field gives the number of filler bytes before the section starts.
        var o = pStart + 1 + pointer
        if (o + 8 > end) return -1
        if (u(b, o) != 0x00) return -1
        val sectionLen = ((u(b, o + 1) and 0x0F) shl 8) or u(b, o + 2)
        o += 3
        // The end excludes the 4-byte CRC and is clipped to the available bytes.
        val tableEnd = minOf(o + sectionLen - 4, end)
        // Skips the 5 bytes after the length field (stream id, version and section numbers) to
        // reach the 4-byte program entries.
        var i = o + 5
        while (i + 4 <= tableEnd) {
            val program = (u(b, i) shl 8) or u(b, i + 1)
            val pid = ((u(b, i + 2) and 0x1F) shl 8) or u(b, i + 3)
            i += 4
            // Program 0 carries the network PID and is skipped. Only the first other program's PMT
            // PID is returned.
            if (program != 0) return pid
        }
        return -1
    }

    /**
     * Maps each stream PID to its stream type in table order; pcrPid is the PID whose packets
     * carry the PCR.
     */
    data class Pmt(val version: Int, val pcrPid: Int, val streams: Map<Int, Int>)

    fun pmt(b: ByteArray, pStart: Int, end: Int): Pmt? {
        if (pStart < 0 || pStart >= end) return null
        val pointer = u(b, pStart)
        var o = pStart + 1 + pointer
        if (o + 12 > end) return null
        if (u(b, o) != 0x02) return null
        val sectionLen = ((u(b, o + 1) and 0x0F) shl 8) or u(b, o + 2)
        val sectionEnd = minOf(o + 3 + sectionLen, end)
        /**
         * A section cut short by end is rejected rather than read in part.
         */
        if (o + 3 + sectionLen > end) return null
        val version = (u(b, o + 5) and 0x3E) ushr 1
        val pcrPid = ((u(b, o + 8) and 0x1F) shl 8) or u(b, o + 9)
        val programInfoLen = ((u(b, o + 10) and 0x0F) shl 8) or u(b, o + 11)
        /**
         * Skips the program-level descriptors to reach the stream entries.
         */
        o += 12 + programInfoLen
        val streams = LinkedHashMap<Int, Int>()
        val crcEnd = sectionEnd - 4
        var i = o
        while (i + 5 <= crcEnd) {
            val type = u(b, i)
            val pid = ((u(b, i + 1) and 0x1F) shl 8) or u(b, i + 2)
            val esInfoLen = ((u(b, i + 3) and 0x0F) shl 8) or u(b, i + 4)
            // Each entry is 5 bytes plus its descriptors. A repeated PID keeps its first position
            // but takes the last type.
            streams[pid] = type
            i += 5 + esInfoLen
        }
        return Pmt(version, pcrPid, streams)
    }

    /**
     * Returns the 12-bit section length after the pointer field, or -1 when those bytes are not
     * available.
     */
    fun sectionLength(b: ByteArray, pStart: Int, end: Int): Int {
        if (pStart < 0 || pStart >= end) return -1
        val pointer = u(b, pStart)
        val o = pStart + 1 + pointer
        if (o + 3 > end) return -1
        return ((u(b, o + 1) and 0x0F) shl 8) or u(b, o + 2)
    }

    /**
     * PES packets with these stream ids have no optional header and therefore no PTS or DTS.
     */
    private fun streamIdWithoutHeader(sid: Int) =
        sid == 0xBC || sid == 0xBE || sid == 0xBF || (sid in 0xF0..0xF2) || sid == 0xF8 || sid == 0xFF

    fun isAudioType(t: Int) = t == 0x03 || t == 0x04 || t == 0x0F || t == 0x11 || t == 0x81 || t == 0x87
    fun isVideoType(t: Int) = t == 0x1B || t == 0x24 || t == 0x01 || t == 0x02
}
