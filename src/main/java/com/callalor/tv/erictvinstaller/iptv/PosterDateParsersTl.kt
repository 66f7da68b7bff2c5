package com.callalor.tv.erictvinstaller.iptv

import java.text.SimpleDateFormat
import java.util.Locale

/** Thread-local [SimpleDateFormat]s for the standard date patterns. `SimpleDateFormat` isn't thread-safe, so each thread gets its own cached instances, initialized lazily on first use per thread. Lenient=false so a malformed date (`2024-13-45`) fails instead of silently rolling over. */
class PosterDateParsersTl : ThreadLocal<List<SimpleDateFormat>>() {
    /**
     * Built once per thread, in this order. Locale.US keeps parsing independent of the device's
     * default locale.
     */
    override fun initialValue(): List<SimpleDateFormat> =
        listOf("yyyy-MM-dd", "yyyy/MM/dd", "dd-MM-yyyy", "dd/MM/yyyy").map { pattern ->
            SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }
        }
}
