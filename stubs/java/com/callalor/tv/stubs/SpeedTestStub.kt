// Stand-in for the speed test's servers: the three test servers s1d/s3x/s4s.speedtest.example (their
// test page, /ping, /download?bytes=N, /upload) and the ISP lookup service isp.speedtest.example/json
// (answer in ip-api's format), computing answers from each request and a given address table.
package com.callalor.tv.stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject
import java.io.File

/** [isps]: address prefix → ISP; [latencyMs]: delay before each answer (the simulated line). */
class SpeedTestStub(private val isps: List<Isp>, private val latencyMs: Long = 0) {
    data class Isp(val prefix: String, val name: String, val asn: String, val org: String)

    fun start(): SpeedTestStub {
        for (host in SERVER_HOSTS) StubHttps.serve(host) { server(it, host) }
        StubHttps.serve("isp.speedtest.example") { isp(it) }
        return this
    }

    private fun server(ex: HttpExchange, host: String) {
        if (latencyMs > 0) Thread.sleep(latencyMs)
        val path = ex.requestURI.path
        when {
            path == "/ping" -> StubHttps.send(ex, 200, System.currentTimeMillis().toString().toByteArray())
            path == "/download" -> {
                val n = ex.requestURI.query.orEmpty().split('&').firstOrNull { it.startsWith("bytes=") }
                    ?.substringAfter('=')?.toIntOrNull()?.coerceIn(0, MAX_BYTES) ?: 0
                StubHttps.send(ex, 200, ByteArray(n) { (it * 31).toByte() }, "application/octet-stream")
            }
            path == "/upload" && ex.requestMethod == "POST" -> {
                val n = ex.requestBody.use { it.readBytes().size }
                StubHttps.send(ex, 200, n.toString().toByteArray())
            }
            path == "/" -> StubHttps.send(ex, 200, "<html><body><h1>$host</h1></body></html>".toByteArray(), "text/html")
            else -> StubHttps.send(ex, 404, ByteArray(0))
        }
    }

    private fun isp(ex: HttpExchange) {
        val ip = ex.remoteAddress.address.hostAddress
        val match = isps.firstOrNull { ip.startsWith(it.prefix) }
        val body = JSONObject().put("query", ip)
        if (match == null) body.put("status", "fail")
        else body.put("status", "success").put("isp", match.name).put("org", match.org).put("as", "${match.asn} ${match.org}")
        StubHttps.send(ex, 200, body.toString().toByteArray(), "application/json")
    }

    companion object {
        val SERVER_HOSTS = listOf("s1d.speedtest.example", "s3x.speedtest.example", "s4s.speedtest.example")
        private const val MAX_BYTES = 50_000_000

        /** Reads "prefix|name|asn|org" lines ('#' starts a comment). */
        fun fromFile(file: File) = SpeedTestStub(file.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map {
            val f = it.split('|')
            Isp(f[0], f[1], f[2], f[3])
        })
    }
}
