package com.callalor.tv.erictvinstaller.iptv

import android.os.SystemClock
import android.util.Log
import com.callalor.tv.erictvinstaller.iptv.remote.SyncDns
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets

/**
 * Miroir public secondaire : sert messages.json tant que la recopie est fraiche,
 * sinon on repasse sur le serveur principal.
 */
object EricMaxPublicMirror {
    private const val TAG = "EricTV.Miroir"

    /** URL-base publique du miroir. */
    private const val BASE = "https://mirror.example"

    /** Ecart max (ms) accepte entre la date serveur et le Last-Modified de messages.json. */
    private const val MAX_AGE_MS = 120_000L
    /** Duree (ms) pendant laquelle un miroir reconnu sain sert de base pour les timbres. */
    private const val HEALTHY_TTL_MS = 180_000L

    const val PRIMARY_PREFIX = "https://primary.example/"

    /**
     * Zero means no healthy fetch since the last failure. It is compared with elapsedRealtime, so
     * changes to the wall clock do not shorten or stretch the TTL.
     */
    @Volatile private var healthyAtMs: Long = 0L
    /**
     * Only changes of state are logged, so repeated fetches in the same state stay quiet.
     */
    @Volatile private var lastState: String = ""

    /**
     * Corps de messages.json via le miroir, ou null si miroir indisponible/incoherent.
     */
    fun fetchMessagesBody(): String? {
        var conn: HttpURLConnection? = null
        return try {
            // Anything thrown here falls into the catch and is treated like any other mirror
            // failure.
            SyncDns.ensureResolvable(BASE)
            conn = (URL("$BASE/messages.json").openConnection() as HttpURLConnection).apply {
                connectTimeout = 2200
                readTimeout = 3800
                requestMethod = "GET"
                useCaches = false
                setRequestProperty("Accept", "application/json")
            }
            if (conn.responseCode != 200) return fail("HTTP ${conn.responseCode}")
            // Recopie fraiche : Last-Modified proche de la date serveur.
            val server = conn.date
            val mtime = conn.lastModified
            // A missing Date or Last-Modified header reads as 0 and is rejected. For example, a
            // server date of 12:00:00 with a Last-Modified of 11:57:30 is 150000 ms apart, which
            // is over 120000, so it fails.
            if (server <= 0 || mtime <= 0 || server - mtime > MAX_AGE_MS) return fail("recopie arretee")
            val body = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            // Only a body starting with a JSON object passes; HTML error pages and arrays are
            // refused.
            if (!body.trimStart().startsWith("{")) return fail("contenu inattendu")
            healthyAtMs = SystemClock.elapsedRealtime()
            note("actif")
            body
        } catch (e: Throwable) {
            fail(e.javaClass.simpleName)
        } finally {
            runCatching { conn?.disconnect() }
        }
    }

    /**
     * Base miroir pour pousser les timbres, ou null si le principal n'est pas celui attendu
     * ou si le miroir n'a pas servi de donnees saines dans les 3 dernieres minutes.
     */
    fun pushStampBase(primaryBase: String?): String? {
        if (primaryBase == null || !primaryBase.startsWith(PRIMARY_PREFIX)) return null
        val healthy = healthyAtMs
        // The mirror stays usable for 180 s after the last good fetch. A fetch at t=10000 ms
        // allows pushes until t=190000 ms.
        if (healthy <= 0 || SystemClock.elapsedRealtime() - healthy > HEALTHY_TTL_MS) return null
        return "$BASE/push-stamps"
    }

    private fun fail(reason: String): String? {
        // Any failure withdraws the push base at once, without waiting for the TTL.
        healthyAtMs = 0L
        note("secours serveur principal ($reason)")
        return null
    }

    private fun note(state: String) {
        if (state == lastState) return
        lastState = state
        Log.i(TAG, "MIROIR $state")
    }
}
