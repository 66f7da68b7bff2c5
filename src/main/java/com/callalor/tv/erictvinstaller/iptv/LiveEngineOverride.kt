package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * Marques PAR CHAINE de la dérogation « décodeur Android » du player principal VLC.
 *
 * Les marques sont persistées dans les préférences, bornées à [TTL_MS] (24 h) et limitées à
 * [MAX_IDS] chaînes. Le marquage automatique est désactivé : [flag] ne fait que journaliser
 * et [isFlagged] renvoie toujours `false`. Les anciennes marques encore stockées peuvent
 * être retirées ([unflag], [clearAll]) et sont purgées à l'expiration au chargement.
 */
object LiveEngineOverride {

    private const val TAG = "EricTV.Vlc"
    private const val PREFS_NAME = "iptv_prefs"
    const val KEY_IDS = "live_engine_override_android_ids"

    /** Garde du marquage automatique des chaînes : désactivée. */
    const val GUARD_ENABLED: Boolean = false
    private const val MAX_IDS = 50
    /**
     * 24 h expressed in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    const val TTL_MS: Long = 24L * 60L * 60L * 1000L

    /**
     * Volatile so that a write from one thread is seen by another without locking.
     */
    @Volatile
    var androidForNextLiveSession = false

    private val state = LiveEngineOverrideState(MAX_IDS, TTL_MS)

    @Volatile
    private var loaded = false

    @Volatile
    private var unsuitableLogged = false

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * This is double-checked loading. The unlocked read of the volatile flag is the fast path, and
     * the second check under the lock makes sure only one thread parses the stored list.
     */
    private fun ensureLoaded(context: Context, nowMs: Long = System.currentTimeMillis()) {
        if (loaded) return
        synchronized(state) {
            if (loaded) return
            // If the preference read fails, the list is treated as empty instead of the exception
            // propagating.
            val raw = runCatching { prefs(context).getString(KEY_IDS, "") }.getOrNull().orEmpty()
            val expired = state.load(raw, nowMs)
            // The flag is set only after state.load returns, so the unlocked fast path never sees
            // a half-loaded state.
            loaded = true
            if (expired.isNotEmpty()) {
                // Storage is rewritten only when loading dropped expired marks; otherwise it is
                // left untouched.
                persist(context)
                Log.i(
                    TAG,
                    "LIVE_ENGINE_OVERRIDE " + expired.size + " marque(s) expiree(s) (24 h) retiree(s) au chargement : " +
                        expired.joinToString(",") + " -> VLC reessaye",
                )
            }
        }
    }

    private fun persist(context: Context) {
        val serialized = state.serialize()
        // apply() writes asynchronously, and any failure is swallowed, so the in-memory state
        // stays authoritative for the process.
        runCatching { prefs(context).edit().putString(KEY_IDS, serialized).apply() }
    }

    /**
     * Indique si le décodeur Android est inadapté à ce boîtier selon
     * [LiveEngineOverrideDevice] ; le constat n'est journalisé qu'une fois.
     */
    fun androidFallbackUnsuitable(): Boolean {
        // Any exception while probing the device counts as "not unsuitable".
        val blocked = runCatching {
            LiveEngineOverrideDevice.androidFallbackUnsuitable
        }.getOrDefault(false)
        // Only the first true result logs the warning; later calls just return the value.
        if (blocked && !unsuitableLogged) {
            unsuitableLogged = true
            Log.w(
                TAG,
                "LIVE_ENGINE_OVERRIDE ignorée sur ce boîtier : décodeur Android inadapté au 1080i " +
                    "(${LiveEngineOverrideDevice.describe()})",
            )
        }
        return blocked
    }

    /** Fraîcheur d'une marque posée à [flaggedAtMs]. */
    fun isFresh(flaggedAtMs: Long, nowMs: Long): Boolean = state.isFresh(flaggedAtMs, nowMs)

    /** Marquage d'une chaîne : désactivé, la demande est seulement journalisée. */
    fun flag(context: Context, streamId: Int, reason: String) {
        // GUARD_ENABLED is a compile-time false, so this always returns here, and the state and
        // storage are never touched.
        if (!GUARD_ENABLED) {
            // Marquage automatique désactivé : la chaîne n'est pas marquée.
            Log.w(
                TAG,
                "LIVE_ENGINE_OVERRIDE désactivée (décision Marc 23/10) : chaîne=" + streamId +
                    " (" + reason + ") non marquée, lecteur du client conservé",
            )
            return
        }
    }

    /** Retire la marque d'une chaîne et persiste la liste si elle a changé. */
    fun unflag(context: Context, streamId: Int, reason: String) {
        ensureLoaded(context)
        // When the ID was not marked, nothing is persisted or logged.
        if (!state.unflag(streamId)) return
        persist(context)
        Log.w(TAG, "LIVE_ENGINE_OVERRIDE chaine=" + streamId + " -> retour VLC (" + reason + ")")
    }

    /** Variante pour le player principal : dérive l'ID depuis l'URL `/live/.../<id>.ext`. */
    fun unflagFromUrl(context: Context, url: String?, reason: String) {
        // A URL without a numeric live ID is ignored without logging.
        val streamId = streamIdFromLiveUrl(url) ?: return
        unflag(context, streamId, reason)
    }

    /** Vide la liste entière des marques ; renvoie le nombre de marques retirées. */
    fun clearAll(context: Context, reason: String): Int {
        ensureLoaded(context)
        val cleared = state.clearAll()
        // Storage is written only if marks were removed, but the log line is emitted even for
        // zero.
        if (cleared > 0) persist(context)
        Log.w(TAG, "LIVE_ENGINE_OVERRIDE liste vidée (" + reason + ") : " + cleared + " chaînes")
        return cleared
    }

    /** Résumé diagnostique : bascule désactivée et état des anciennes marques. */
    fun describe(context: Context): String {
        ensureLoaded(context)
        return "bascule automatique désactivée (34.57, décision Marc) · anciennes marques : " +
            state.describe(System.currentTimeMillis())
    }

    /**
     * Libellé de la dérogation d'une chaîne marquée (et non passée en décodeur Android
     * par préférence), ou null.
     */
    fun derogationLabel(
        context: Context,
        streamId: Int,
        nowMs: Long = System.currentTimeMillis(),
    ): String? {
        // An Android-decoder preference wins: no label is shown even for a marked stream.
        if (LivePlayerEnginePreference.isEnabled(context)) return null
        // isFlagged always returns false, so this function always returns null here.
        if (!isFlagged(context, streamId, nowMs)) return null
        return state.flaggedAtMs(streamId)?.let { LiveEngineOverrideState.derogationLabel(it, nowMs) }
    }

    fun isFlagged(context: Context, streamId: Int, nowMs: Long = System.currentTimeMillis()): Boolean =
        // Aucune chaîne n'est considérée comme marquée.
        false

    /** Action de reprise après un gel : relance simple, ou retrait de la marque puis reconstruction VLC. */
    enum class StallRecovery { RELAUNCH, UNFLAG_AND_REBUILD_VLC }

    /**
     * Une session Android lancée par dérogation (chaîne marquée, préférence non Android)
     * retire sa marque et repart sur VLC ; tout autre cas est une relance simple.
     */
    fun stallRecovery(sessionIsAndroid: Boolean, streamIdFlagged: Boolean, prefAndroid: Boolean): StallRecovery =
        if (sessionIsAndroid && streamIdFlagged && !prefAndroid) {
            StallRecovery.UNFLAG_AND_REBUILD_VLC
        } else {
            StallRecovery.RELAUNCH
        }

    /** Applique [stallRecovery] au gel ; retourne true si la marque a été retirée. */
    fun releaseDerogationOnStall(context: Context, sessionIsAndroid: Boolean, streamId: Int, cause: String): Boolean {
        // isFlagged is always false, so stallRecovery yields RELAUNCH and this returns false
        // without unflagging.
        if (stallRecovery(sessionIsAndroid, isFlagged(context, streamId),
                LivePlayerEnginePreference.isEnabled(context)) != StallRecovery.UNFLAG_AND_REBUILD_VLC) return false
        unflag(context, streamId, "gel sous dérogation ($cause)")
        return true
    }

    /**
     * Indique s'il faut reconstruire la session Live :
     *   - chaîne marquée et session non Android => true ;
     *   - chaîne non marquée, session Android sans préférence Android => false ;
     *   - sinon null.
     */
    fun rebuildNeeded(streamIdFlagged: Boolean, sessionIsAndroid: Boolean, prefAndroid: Boolean): Boolean? {
        // For example, (flagged=true, android=false, pref=any) gives true, (false, true, false)
        // gives false, and (true, true, any) gives null.
        if (streamIdFlagged && !sessionIsAndroid) return true
        if (!streamIdFlagged && sessionIsAndroid && !prefAndroid) return false
        return null
    }

    /** Extrait l'ID d'une URL Live Xtream `/live/user/pass/12345.ts` -> 12345, ou null. */
    fun streamIdFromLiveUrl(url: String?): Int? {
        if (url.isNullOrBlank()) return null
        val path = url.substringBefore('?').substringBefore('#')
        // "/live/" may appear anywhere in the string; URLs without it, such as VOD paths, return
        // null.
        if ("/live/" !in path) return null
        val last = path.substringAfterLast('/')
        // "12345.ts" gives 12345, "12345" without an extension also gives 12345, and "abc.ts"
        // gives null.
        return last.substringBefore('.').toIntOrNull()
    }

    // Enveloppes internes du format de [LiveEngineOverrideState].
    internal fun parse(raw: String): List<Pair<Int, Pair<String, Long>>> = LiveEngineOverrideState.parse(raw)
    internal fun serialize(entries: List<Pair<Int, Pair<String, Long>>>): String =
        LiveEngineOverrideState.serialize(entries)
}
