package com.callalor.tv.erictvinstaller.iptv

/**
 * Session memory of the seek marks learned for timeshift URLs, on two levels:
 *  - the FILE marks (sync, PCR base, reference byte/time), keyed by the exact URL;
 *  - the BYTE RATE of the stream, keyed by the stream key (the URL without its start
 *    date and duration).
 *
 * Both are kept in insertion order and capped at [maxEntries]; the oldest entry goes first.
 * In-memory only: nothing survives the process.
 */
class TimeshiftSeekMemory(
    private val maxEntries: Int = 6,
) {
    /** Marks learned for one file, stamped at [atMs]. */
    class KnownFile(
        val sync: Int,
        val pcr0: Long,
        val totalBytes: Long,
        val refByte: Long,
        val refMs: Long,
        val bytesPerMs: Double,
        val atMs: Long,
    )

    private val files = LinkedHashMap<String, KnownFile>()
    private val rates = LinkedHashMap<String, Rate>()

    /**
     * The age range starts at 0, so entries stamped after nowMs are also hidden. Expired entries
     * are only hidden, never removed.
     */
    @Synchronized
    fun file(url: String, nowMs: Long): KnownFile? =
        files[url]?.takeIf { nowMs - it.atMs in 0..FILE_MAX_AGE_MS }

    /** Byte rate of a stream, stamped at [atMs]. */
    private class Rate(
        val bytesPerMs: Double,
        val atMs: Long,
    )

    @Synchronized
    fun rate(url: String, nowMs: Long): Double? =
        rates[streamKey(url)]?.takeIf { nowMs - it.atMs in 0..RATE_MAX_AGE_MS }?.bytesPerMs

    @Synchronized
    fun remember(url: String, file: KnownFile) {
        // An entry without a positive rate or with a negative pcr0 is dropped, and neither map
        // changes.
        if (file.bytesPerMs <= 0 || file.pcr0 < 0) return
        // Overwriting a key in a LinkedHashMap keeps its old position, so the URL is removed first
        // to move it to the end. Reads never refresh the order.
        files.remove(url); files[url] = file // LRU d'insertion
        while (files.size > maxEntries) files.remove(files.keys.first())
        val stream = streamKey(url)
        // The stream rate is replaced by the latest file's rate and stamped with that file's atMs.
        rates.remove(stream); rates[stream] = Rate(file.bytesPerMs, file.atMs)
        while (rates.size > maxEntries) rates.remove(rates.keys.first())
    }

    /** Forgets the file marks of this URL, not the stream rate. */
    @Synchronized
    fun forget(url: String) {
        files.remove(url)
    }

    /** Forgets both the file marks of this URL and the rate of its stream. */
    @Synchronized
    fun distrust(url: String) {
        files.remove(url)
        rates.remove(streamKey(url))
    }

    @Synchronized
    fun clear() {
        files.clear(); rates.clear()
    }

    companion object {
        const val FILE_MAX_AGE_MS = 20 * 60_000L

        const val RATE_MAX_AGE_MS = 15 * 60_000L

        /**
         * Day and time may be joined by ':', an encoded colon, '_' or 'T'. DATE must run before
         * DURATION_PATH, which only matches the '@' that DATE leaves.
         */
        private val DATE = Regex("""\d{4}-\d{2}-\d{2}(?::|%3[Aa]|_|T)\d{2}-\d{2}""")
        private val DURATION_QUERY = Regex("""duration=\d+""")
        private val DURATION_PATH = Regex("""/\d+/@""")

        /** Key of the stream: the URL with its start date and duration removed. */
        fun streamKey(url: String): String = url
            .replace(DATE, "@")
            .replace(DURATION_QUERY, "duration=")
            .replace(DURATION_PATH, "/@")

        /** Process-wide session memory. */
        val shared = TimeshiftSeekMemory()
    }
}
