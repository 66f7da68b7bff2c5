package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.Context
import android.util.Log
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Protocol
import org.json.JSONObject

/**
 * Télémétrie réseau branchée sur les clients OkHttp du portail : famille IP
 * par hôte, détection de panne soutenue → re-test des adresses, et stockage
 * du test IPv4/IPv6.
 */
object PortalNetworkTelemetry {

    private const val TAG = "EricTV.Reseau"
    private const val PREFS_NAME = "iptv_prefs"
    const val KEY_FAMILY_TEST = "portal_family_test_json"
    const val KEY_FAMILY_TEST_AT = "portal_family_test_at_ms"

    private val policy = PortalOutagePolicy()

    /** Famille IP par hôte, alimentée par connectEnd. */
    private val familyByHost = ConcurrentHashMap<String, String>()

    /** Raison d'un re-test forcé en attente. */
    @Volatile
    private var forcedEvaluationReason: String? = null

    /** EventListener à poser sur les clients OkHttp. */
    val okHttpEventListener: EventListener = object : EventListener() {
        // Runs for every connection that is opened, and the last one wins per host. The host is
        // lowercased so it matches the lookup in familyFor.
        override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
            val host = call.request().url.host.lowercase()
            // Any address that is not an Inet6Address is recorded as "4".
            val family = if (inetSocketAddress.address is Inet6Address) "6" else "4"
            familyByHost[host] = family
        }
    }

    /** Famille IP de la dernière connexion vers cet hôte ("4" / "6" / ""). */
    fun familyFor(host: String?): String =
        host?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }?.let { familyByHost[it] } ?: ""

    /**
     * If the URL cannot be parsed or has no host, the result is "".
     */
    fun familyForUrl(url: String?): String = familyFor(runCatching { URI(url?.trim().orEmpty()).host }.getOrNull())

    /** Une réponse = le portail n'est pas en panne. */
    fun noteResponse(@Suppress("UNUSED_PARAMETER") host: String?) {
        policy.onResponse()
    }

    /** Échec réseau : déclenche (rarement) le re-test des adresses. */
    fun noteNetworkFailure(host: String?, error: Throwable?) {
        val now = System.currentTimeMillis()
        // Returns true only when the policy sees a long outage, so most failures just add to the
        // count.
        if (policy.onNetworkFailure(now)) {
            val reason = "portail ${host.orEmpty()} sans reponse (${error?.javaClass?.simpleName ?: "reseau"})"
            // Replaces any reason already waiting, so only the latest one is handed out.
            forcedEvaluationReason = reason
            Log.w(TAG, "Re-test des adresses demande : $reason")
        }
    }

    fun requestForcedEvaluation(reason: String) {
        forcedEvaluationReason = reason
    }

    /** Rend la raison en attente une seule fois. */
    fun consumeForcedEvaluation(): String? {
        val reason = forcedEvaluationReason ?: return null
        // Cleared after reading, so each reason starts at most one re-test.
        forcedEvaluationReason = null
        return reason
    }

    fun pendingFailures(): Int = policy.consecutiveFailures()

    /** Enregistre le résultat du test IPv4/IPv6. */
    fun storeFamilyTest(context: Context, result: JSONObject, nowMs: Long = System.currentTimeMillis()) {
        // Preference errors are ignored, and the result is then simply not stored.
        runCatching {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_FAMILY_TEST, result.toString())
                .putLong(KEY_FAMILY_TEST_AT, nowMs)
                .apply()
        }
    }

    /**
     * Returns "" when nothing is stored or the preferences cannot be read.
     */
    fun familyTestJson(context: Context): String =
        runCatching {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_FAMILY_TEST, "")
        }.getOrNull().orEmpty()

    /**
     * 0 means no test has been stored.
     */
    fun familyTestAtMs(context: Context): Long =
        runCatching {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(KEY_FAMILY_TEST_AT, 0L)
        }.getOrNull() ?: 0L
}
