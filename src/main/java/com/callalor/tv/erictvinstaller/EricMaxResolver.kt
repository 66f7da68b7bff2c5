package com.callalor.tv.erictvinstaller

/** Name of the system DNS: the device's for the Play Store build,
 *  the box's otherwise. */
internal fun ericMaxSystemDnsLabel(playStore: Boolean = true) =
    if (playStore) "DNS de l'appareil" else "DNS du boîtier"

internal fun ericMaxDnsOffStatusText(
    playStore: Boolean = true,
): String = "DNS Orbit : désactivé par Studio Lumen, " +
    "${ericMaxSystemDnsLabel(playStore)} utilisé"

internal fun ericMaxDnsNoNodeStatusText(
    playStore: Boolean = true,
): String = "DNS Orbit intégré à l'application : aucun nœud ne répond " +
    "pour le moment, dernières adresses connues ou " +
    "${ericMaxSystemDnsLabel(playStore)} utilisés"

/**
 * The in-app resolver ("DNS Orbit"): asks the ERICMAX nodes over UDP/53 with the wire codec
 * (A, then AAAA when A has no address), caches the answer for its TTL; when no node answers, the
 * last known answer of the host, else the system DNS.
 */
object EricMaxResolver {
    private const val TIMEOUT_MS = 1_500
    private const val DEFAULT_TTL_MS = 60_000L

    @Volatile private var lastSuccessAt = 0L
    private val ids = java.security.SecureRandom()

    /** One UDP exchange with a node (the socket takes replies from that node alone): the response bytes, or null on timeout or error. */
    private fun exchange(node: java.net.InetAddress, query: ByteArray): ByteArray? =
        runCatching {
            java.net.DatagramSocket().use { sock ->
                sock.soTimeout = TIMEOUT_MS
                sock.connect(node, 53)
                sock.send(java.net.DatagramPacket(query, query.size, node, 53))
                val buf = ByteArray(4096)
                val inp = java.net.DatagramPacket(buf, buf.size)
                sock.receive(inp)
                buf.copyOf(inp.length)
            }
        }.getOrNull()

    /** Milliseconds since a node last answered, Long.MAX_VALUE if none has yet. */
    fun lastSuccessAgeMs(): Long =
        if (lastSuccessAt == 0L) Long.MAX_VALUE else android.os.SystemClock.elapsedRealtime() - lastSuccessAt

    @Throws(java.net.UnknownHostException::class)
    fun lookup(hostname: String): List<java.net.InetAddress> {
        val host = EricMaxDnsWire.normalizeHost(hostname)
        if (!EricMaxDnsWire.isResolvableName(host)) return java.net.InetAddress.getAllByName(hostname).toList()
        val now = android.os.SystemClock.elapsedRealtime()
        EricMaxResolverCore.fresh(host, now)?.let { return it }

        // The "ericmax.nodes" setting (comma-separated) replaces the provider's node addresses.
        val nodes = System.getProperty("ericmax.nodes")?.split(',') ?: DnsServerLists.forProvider(DnsProvider.ERICMAX).first
        for (node in nodes) {
            val nodeAddr = runCatching { java.net.InetAddress.getByName(node) }.getOrNull() ?: continue
            val a = ask(nodeAddr, host, EricMaxDnsWire.TYPE_A) ?: continue
            val aaaa = if (a.rcode == EricMaxDnsWire.RCODE_OK && a.records.isEmpty()) {
                ask(nodeAddr, host, EricMaxDnsWire.TYPE_AAAA)
            } else null
            when (EricMaxDnsWire.nodeVerdict(a, aaaa)) {
                EricMaxDnsWire.NodeVerdict.ADDRESSES -> {
                    val answer = if (a.records.isNotEmpty()) a else aaaa!!
                    val addresses = answer.records.map { java.net.InetAddress.getByAddress(host, it) }
                    lastSuccessAt = android.os.SystemClock.elapsedRealtime()
                    EricMaxResolverCore.put(host, addresses, answer.ttlMs, now, System.currentTimeMillis())
                    return addresses
                }
                EricMaxDnsWire.NodeVerdict.NO_SUCH_NAME -> {
                    lastSuccessAt = android.os.SystemClock.elapsedRealtime()
                    throw java.net.UnknownHostException(hostname)
                }
                else -> continue
            }
        }
        EricMaxResolverCore.known(host)?.let { return it.addresses }
        return java.net.InetAddress.getAllByName(hostname).toList()
    }

    private fun ask(node: java.net.InetAddress, host: String, type: Int): EricMaxDnsWire.Parsed? {
        val id = ids.nextInt(0x10000)
        val query = EricMaxDnsWire.buildQuery(id, host, type) ?: return null
        val resp = exchange(node, query) ?: return null
        // The answer must repeat the question as asked (count and name, type, class).
        if (resp.size < query.size || !resp.copyOfRange(4, 6).contentEquals(query.copyOfRange(4, 6)) ||
            !resp.copyOfRange(12, query.size).contentEquals(query.copyOfRange(12, query.size))) return null
        return EricMaxDnsWire.parseResponse(resp, resp.size, id, type, DEFAULT_TTL_MS)
    }
}
