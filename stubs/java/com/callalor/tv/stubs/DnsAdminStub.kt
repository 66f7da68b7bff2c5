// Stand-in for the DNS admin server dns-admin.example (iptv-admin/api/public-global.php): answers
// the remote DNS command of each subscription from the table it is given, and records the DNS-state
// reports (heartbeats) it receives, answering each with an error code when told to.
package com.callalor.tv.stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/** [commands]: subscription id → (command version, DNS target: provider id or "__off__"). */
class DnsAdminStub(
    private val commands: Map<String, Pair<Int, String>>,
    @Volatile var heartbeatStatus: Int = 200,
) {
    val reports = CopyOnWriteArrayList<JSONObject>()

    fun start(): DnsAdminStub {
        StubHttps.serve(HOST) { handle(it) }
        return this
    }

    private fun handle(ex: HttpExchange) {
        if (ex.requestURI.path != PATH) return StubHttps.send(ex, 404, ByteArray(0))
        val query = ex.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        if (ex.requestMethod == "POST") {
            val report = JSONObject(ex.requestBody.use { it.readBytes().decodeToString() })
            reports += report
            val answer = JSONObject().put("subscription_id", report.optString("subscription_id"))
                .put("received", reports.size).put("at_ms", System.currentTimeMillis())
            return StubHttps.send(ex, heartbeatStatus, answer.toString().toByteArray(), "application/json")
        }
        if (query["action"] != "dns_command") return StubHttps.send(ex, 400, ByteArray(0))
        val sub = query["subscription_id"].orEmpty()
        val (version, target) = commands[sub] ?: (0 to "")
        val body = JSONObject().put("subscription_id", sub).put("version", version).put("target", target)
        StubHttps.send(ex, 200, body.toString().toByteArray(), "application/json")
    }

    companion object {
        const val HOST = "dns-admin.example"
        const val PATH = "/iptv-admin/api/public-global.php"
    }
}
