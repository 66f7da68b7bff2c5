package com.callalor.tv.erictvinstaller.iptv.remote

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import okhttp3.Dns

/**
 * System resolution bounded in time and in parallel lookups, so a resolver that never answers
 * cannot hold a caller's thread; [BoundedDnsPolicy] gives the failure texts.
 */
object SyncDns {
    private const val TIMEOUT_MS = 5_000L
    private const val MAX_PARALLEL = 4
    private val permits = Semaphore(MAX_PARALLEL)
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "sync-dns").apply { isDaemon = true } }

    fun bounded(): Dns = boundedFor("sync")

    /** For HttpURLConnection callers (no Dns hook): throws unless [url]'s host resolves within the bound. */
    fun ensureResolvable(url: String) {
        java.net.URI(url).host?.let { bounded().lookup(it) }
    }

    fun boundedFor(label: String): Dns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            if (BoundedDnsPolicy.isLiteralAddress(hostname)) return Dns.SYSTEM.lookup(hostname)
            if (!permits.tryAcquire(2_000L, TimeUnit.MILLISECONDS)) {
                throw UnknownHostException("$label: " + BoundedDnsPolicy.saturatedMessage(hostname, MAX_PARALLEL))
            }
            val task = pool.submit<List<InetAddress>> {
                try { Dns.SYSTEM.lookup(hostname) } finally { permits.release() }
            }
            return try {
                task.get(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                task.cancel(true)
                throw UnknownHostException("$label: " + BoundedDnsPolicy.timeoutMessage(hostname, TIMEOUT_MS))
            } catch (e: java.util.concurrent.ExecutionException) {
                throw e.cause as? UnknownHostException ?: UnknownHostException("$hostname: ${e.cause}")
            }
        }
    }
}
