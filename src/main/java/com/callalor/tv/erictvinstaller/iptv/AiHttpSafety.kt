package com.callalor.tv.erictvinstaller.iptv

import java.nio.charset.StandardCharsets
import java.util.Locale

import okhttp3.MediaType
import okhttp3.ResponseBody

import okio.Buffer

/**
 * Lecture JSON AI strictement bornée : le corps n'est rendu que si son type est JSON
 * et si sa taille ne dépasse pas `maxBytes`, sinon `null`.
 */
internal object AiHttpSafety {
    /**
     * 512 KiB for search bodies and 256 KiB for snapshot bodies.
     */
    const val SEARCH_MAX_BYTES: Long = 512L * 1024L
    const val SNAPSHOT_MAX_BYTES: Long = 256L * 1024L

    fun isJsonContentType(contentType: MediaType?): Boolean {
        if (contentType == null) return false
        val type = contentType.type.lowercase(Locale.ROOT)
        val subtype = contentType.subtype.lowercase(Locale.ROOT)
        return (type == "application" && (subtype == "json" || subtype.endsWith("+json"))) ||
            (type == "text" && subtype == "json")
    }

    fun readJsonBody(body: ResponseBody?, maxBytes: Long): String? {
        if (body == null || maxBytes <= 0L || !isJsonContentType(body.contentType())) return null
        // A declared length over the limit is refused without reading. An unknown length (-1)
        // falls through to the bounded read loop.
        if (body.contentLength() > maxBytes) return null

        val source = body.source()
        val buffer = Buffer()
        // Ne lire qu'un octet de plus que la limite autorisée : cet octet suffit
        // à prouver le dépassement.
        val ceiling = maxBytes + 1
        var consumed = 0L
        while (consumed < ceiling) {
            val read = source.read(buffer, minOf(8_192L, ceiling - consumed))
            if (read == -1L) break
            if (read == 0L) return null // La source ne progresse pas.
            consumed += read
        }
        // With maxBytes 10, at most 11 bytes are read: 11 consumed means the body is too large,
        // and 10 or fewer pass.
        if (consumed > maxBytes) return null

        // Uses the charset parameter of the Content-Type when present, else UTF-8.
        val charset = body.contentType()?.charset(StandardCharsets.UTF_8) ?: StandardCharsets.UTF_8
        return buffer.readString(charset)
    }
}
