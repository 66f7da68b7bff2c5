// Stand-in for the DNS servers the app names (the ERICMAX nodes 203.0.113.10-12, dns.provider.example,
// and the resolvers behind the VPN): a UDP DNS responder on this machine, at the address that
// stubs/hosts gives dns.provider.example, port 53. It answers A and AAAA questions from the records
// it is given (host -> addresses), NXDOMAIN for a host it has no record of, and counts the queries.
package com.callalor.tv.stubs

import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

class DnsResponderStub(private val records: Map<String, List<InetAddress>>) : AutoCloseable {
    val address: InetAddress = InetAddress.getByName("dns.provider.example")
    val queries = AtomicInteger()
    private val socket = DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(address, 53)) }

    fun start(): DnsResponderStub {
        Thread({
            val buf = ByteArray(4096)
            while (!socket.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                try { socket.receive(p) } catch (_: Exception) { break }
                queries.incrementAndGet()
                val answer = answer(buf.copyOf(p.length)) ?: continue
                socket.send(DatagramPacket(answer, answer.size, p.socketAddress))
            }
        }, "DnsResponderStub").apply { isDaemon = true }.start()
        return this
    }

    /** The response to one query: the question echoed, then one record per matching address. */
    fun answer(q: ByteArray): ByteArray? {
        if (q.size < 12) return null
        var off = 12
        val labels = mutableListOf<String>()
        while (off < q.size && q[off].toInt() != 0) {
            val n = q[off].toInt() and 0xFF
            labels += String(q, off + 1, n, Charsets.US_ASCII)
            off += n + 1
        }
        val qEnd = off + 5
        if (qEnd > q.size) return null
        val type = ((q[off + 1].toInt() and 0xFF) shl 8) or (q[off + 2].toInt() and 0xFF)
        val host = labels.joinToString(".").lowercase()
        val known = records[host]
        val size = if (type == 1) 4 else 16
        val matching = known.orEmpty().map { it.address }.filter { it.size == size }
        val out = ByteArrayOutputStream()
        out.write(q, 0, 2)
        out.write(0x81); out.write(if (known == null) 0x83 else 0x80) // QR RD RA, rcode
        out.write(0); out.write(1)
        out.write(matching.size ushr 8); out.write(matching.size and 0xFF)
        repeat(4) { out.write(0) }
        out.write(q, 12, qEnd - 12)
        for (a in matching) {
            out.write(0xC0); out.write(12) // name: pointer to the question
            out.write(type ushr 8); out.write(type and 0xFF)
            out.write(0); out.write(1)
            out.write(byteArrayOf(0, 0, 0x01, 0x2C)) // TTL 300 s
            out.write(0); out.write(size)
            out.write(a)
        }
        return out.toByteArray()
    }

    override fun close() = socket.close()
}
