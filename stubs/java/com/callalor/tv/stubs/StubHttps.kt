// Stand-in infrastructure (not the product's code): one HTTPS server on port 443 for the stubs of
// the servers the app names. The hosts file stubs/hosts points those names at this machine, the
// server listens on the address it gives them, and the build's keytool step makes the certificate
// (target/stubs/tls.p12) that the JVM trusts. The server and its routes are kept in the JVM's
// system properties (JDK types only), so every Robolectric sandbox of a test run shares them.
package com.callalor.tv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Consumer
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubHttps {
    private const val ROUTES = "stubs.https.routes"

    /** Routes requests for [host] to [handler]; starts the server on first use. */
    fun serve(host: String, handler: (HttpExchange) -> Unit) {
        routes()[host] = Consumer { handler(it) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun routes(): MutableMap<String, Consumer<HttpExchange>> = synchronized(System.getProperties()) {
        System.getProperties()[ROUTES] as? MutableMap<String, Consumer<HttpExchange>>
            ?: ConcurrentHashMap<String, Consumer<HttpExchange>>().also { start(it); System.getProperties()[ROUTES] = it }
    }

    private fun start(routes: Map<String, Consumer<HttpExchange>>) {
        val storeFile = File(System.getProperty("stubs.keystore", "target/stubs/tls.p12"))
        val pass = System.getProperty("stubs.keystore.password", "stubpass").toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { storeFile.inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        // Every stubbed name maps to the same address in stubs/hosts.
        val address = InetAddress.getByName("apk.updates.example")
        HttpsServer.create(InetSocketAddress(address, Integer.getInteger("stubs.port", 443)), 50).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { ex ->
                val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
                try {
                    val h = routes[host]
                    if (h == null) send(ex, 404, "no stub for $host".toByteArray()) else h.accept(ex)
                } catch (e: Exception) {
                    send(ex, 500, e.toString().toByteArray())
                } finally {
                    ex.close()
                }
            }
            start()
        }
    }

    fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String = "text/plain") {
        ex.responseHeaders.set("Content-Type", type)
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders.set("Content-Length", body.size.toString())
            ex.sendResponseHeaders(code, -1)
        } else {
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.write(body)
        }
    }
}
