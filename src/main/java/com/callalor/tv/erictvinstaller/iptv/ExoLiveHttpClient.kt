package com.callalor.tv.erictvinstaller.iptv

import android.util.Log
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Connection
import okhttp3.ConnectionPool
import okhttp3.EventListener
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol

class ExoLiveHttpClient(private val providerStream: Boolean = true) {
    /** Famille et adresse du dernier socket acquis ("IPv4 …" / "IPv6 …"). */
    @Volatile
    var lastRemoteAddress: String? = null
    /**
     * Calls from callStart until callEnd, callFailed or canceled; a concurrent set because
     * listener callbacks and closeStreamNow can run on different threads.
     */
    private val liveCalls = java.util.Collections.newSetFromMap(
        java.util.concurrent.ConcurrentHashMap<okhttp3.Call, Boolean>()
    )
    private val callsStarted = java.util.concurrent.atomic.AtomicLong(0L)

    /**
     * Non-provider clients use HTTP/1.1 only; provider clients take protocol and TLS setup from
     * ProviderTlsTrust.
     */
    val client: OkHttpClient = (if (providerStream) ProviderTlsTrust.videoClientBuilder(OkHttpClient.Builder())
    else OkHttpClient.Builder().protocols(listOf(Protocol.HTTP_1_1)))
        // Au plus un socket idle conservé 30 s.
        .connectionPool(ConnectionPool(1, 30L, TimeUnit.SECONDS))
        .connectTimeout(8000, TimeUnit.MILLISECONDS)
        .readTimeout(8000, TimeUnit.MILLISECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        // IPv4 d'abord (ExoLiveIpv4FirstDns pour le provider, ExoPlainIpv4FirstDns sinon).
        .dns(if (providerStream) ExoLiveIpv4FirstDns else ExoPlainIpv4FirstDns)
        .retryOnConnectionFailure(true)
        // Provider seulement : une redirection https littérale non utilisable est réécrite en http.
        .addNetworkInterceptor(Interceptor { chain ->
            var resp = chain.proceed(chain.request())
            val loc = if (providerStream) resp.header("Location") else null
            // The Location is resolved against the request URL, so relative redirects are checked
            // as absolute; an unparseable value leaves the response unchanged.
            val fake204 = loc?.let { raw ->
                runCatching { URL(URL(chain.request().url.toString()), raw).toString() }.getOrNull()
                    ?.takeIf { !ProviderTlsTrust.literalHttpsUsable(it) }
                    ?.let { HttpsVlcRedirect.downgradeLiteralHttps(it) }
            }
            if (fake204 != null) {
                Log.i("EricTV.Reseau", "FLUX(Android) redirection https litterale reecrite -> ${HttpsVlcRedirect.describe(fake204)}")
                // Only the Location header is replaced; status and body stay as received.
                resp = resp.newBuilder().header("Location", fake204).build()
            }
            resp
        })
        // Suit les appels actifs et l'adresse du socket acquis.
        .eventListener(object : EventListener() {
            override fun callStart(call: Call) {
                callsStarted.incrementAndGet(); liveCalls.add(call)
            }
            override fun connectionAcquired(call: Call, connection: Connection) {
                // A failure reading the socket address must not break the call; the previous value
                // is kept.
                runCatching {
                    val a = connection.socket().inetAddress
                    lastRemoteAddress = (if (a is java.net.Inet6Address) "IPv6 " else "IPv4 ") + a.hostAddress
                }
            }
            override fun callEnd(call: Call) { liveCalls.remove(call) }
            override fun callFailed(call: Call, ioe: IOException) { liveCalls.remove(call) }
            override fun canceled(call: Call) { liveCalls.remove(call) }
            // Provider seulement : signale l'échec de connexion à la préférence de famille d'adresse.
            override fun connectFailed(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: IOException) {
                if (!providerStream) return
                NetworkAddressFamilyPreference.noteConnectFailed(call.request().url.host, inetSocketAddress.address, call.isCanceled(), ioe)
            }
        })
        .build()

    /** Annule les appels en cours et vide le pool de connexions. */
    fun closeStreamNow() {
        // Iterates a copy because each cancel() leads to canceled(), which removes the call from
        // the set.
        liveCalls.toList().forEach { call -> runCatching { call.cancel() } }
        // Also reaches calls held by the dispatcher, not only the tracked ones.
        runCatching { client.dispatcher.cancelAll() }
        runCatching { client.connectionPool.evictAll() }
    }

    /** Compteurs de diagnostic (jamais une URL). */
    fun callsStartedCount(): Long = callsStarted.get()
    fun liveCallCount(): Int = liveCalls.size

    /** Ferme les sockets idle ; renvoie le nombre de connexions restantes, -1 en cas d'échec. */
    fun evictIdleNow(): Int {
        runCatching { client.connectionPool.evictAll() }
        // Returns -1 if the count can't be read; connections still in use survive evictAll, so a
        // positive count is possible.
        return runCatching { client.connectionPool.connectionCount() }.getOrDefault(-1)
    }
}
