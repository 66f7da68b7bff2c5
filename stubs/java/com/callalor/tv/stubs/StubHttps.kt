// Stand-in infrastructure (not the product's code): one HTTPS server on 127.0.0.1:443 for the
// stubs of the servers the app names. The hosts file stubs/hosts points those names here and the
// build's keytool step makes the certificate (target/stubs/tls.p12) that the JVM trusts.
package com.callalor.tv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubHttps {
    private var server: HttpsServer? = null
    private val routes = LinkedHashMap<String, (HttpExchange) -> Unit>()

    /** Routes requests for [host] to [handler]; starts the server on first use. */
    @Synchronized
    fun serve(host: String, handler: (HttpExchange) -> Unit) {
        routes[host] = handler
        if (server != null) return
        val storeFile = File(System.getProperty("stubs.keystore", "target/stubs/tls.p12"))
        val pass = System.getProperty("stubs.keystore.password", "stubpass").toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { storeFile.inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val port = Integer.getInteger("stubs.port", 443)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 50).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { ex ->
                val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
                val h = synchronized(this@StubHttps) { routes[host] }
                try {
                    if (h == null) send(ex, 404, "no stub for $host".toByteArray()) else h(ex)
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
        }
        else {
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.write(body)
        }
    }
}
