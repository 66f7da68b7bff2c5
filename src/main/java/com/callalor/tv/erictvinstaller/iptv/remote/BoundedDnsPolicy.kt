/*
 * Classifies hostnames as literal IP addresses and builds the French error messages for a DNS
 * lookup that times out or for too many lookups blocked at once.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

internal object BoundedDnsPolicy {
    private val IPV4_LITERAL = Regex("""^\d{1,3}(\.\d{1,3}){3}$""")

    fun isLiteralAddress(hostname: String): Boolean {
        // Brackets are stripped so "[::1]" passes, and any colon is taken as IPv6.
        val bare = hostname.trim().removePrefix("[").removeSuffix("]")
        return ':' in bare || IPV4_LITERAL.matches(bare)
    }

    fun timeoutMessage(hostname: String, timeoutMs: Long): String =
        "résolution DNS de $hostname sans réponse après ${timeoutMs / 1000} s : appel abandonné " +
            "(le résolveur du boîtier ne répond pas)"

    fun saturatedMessage(hostname: String, maxParallel: Int, waitMs: Long = 2_000L): String =
        "résolutions DNS saturées ($maxParallel bloquées en parallèle, aucune libérée en " +
            "${durationLabel(waitMs)}) : $hostname refusé"

    internal fun durationLabel(ms: Long): String =
        if (ms >= 1_000L && ms % 1_000L == 0L) "${ms / 1_000L} s" else "$ms ms"
}
