package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

/**
 * Préférence globale de correspondance de la fréquence d'affichage pour le Live.
 *
 * Trois valeurs :
 *  - [MODE_AUTO]  (défaut) ;
 *  - [MODE_ON]    correspondance forcée activée ;
 *  - [MODE_OFF]   correspondance désactivée.
 *
 * La valeur normalisée est gardée en cache mémoire jusqu'à [invalidateCache].
 */
internal object LiveFrameRatePreference {

    private const val PREFS_NAME = "iptv_prefs"

    /** Clé de la préférence. */
    const val KEY_MODE = "live_frame_rate_mode"

    /** Valeur par défaut. */
    const val MODE_AUTO = "auto"

    /** Correspondance forcée activée. */
    const val MODE_ON = "on"

    /** Correspondance désactivée. */
    const val MODE_OFF = "off"

    /** Cache mémoire : valeur NORMALISÉE de la préférence, ou `null` tant qu'elle n'a pas été lue. */
    @Volatile
    private var cachedMode: String? = null

    /** Politique mémorisée : [MODE_AUTO], [MODE_ON] ou [MODE_OFF]. */
    fun mode(context: Context): String {
        // Storage is read only on the first call, or on the first call after invalidateCache.
        val cached = cachedMode
        if (cached != null) return cached
        // A read failure yields null, which normalizes to MODE_AUTO.
        val stored = runCatching {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_MODE, MODE_AUTO)
        }.getOrNull()
        val normalized = normalize(stored)
        cachedMode = normalized
        return normalized
    }

    /** Enregistre la politique et la met immédiatement en cache. */
    fun setMode(context: Context, mode: String) {
        val normalized = normalize(mode)
        // The cache is updated before the asynchronous apply(), so the next mode() sees the new
        // value at once.
        cachedMode = normalized
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_MODE, normalized)
            .apply()
    }

    /** Force une relecture au prochain [mode]. */
    fun invalidateCache() {
        cachedMode = null
    }

    /** Cycle auto → on → off → auto. */
    fun next(mode: String): String = when (normalize(mode)) {
        // Unknown input normalizes first: next("xyz") gives MODE_ON.
        MODE_AUTO -> MODE_ON
        MODE_ON -> MODE_OFF
        else -> MODE_AUTO
    }

    /** Libellé d'affichage de la politique. */
    fun label(mode: String): String = when (normalize(mode)) {
        MODE_ON -> "Activé"
        MODE_OFF -> "Désactivé"
        else -> "Automatique (par défaut)"
    }

    /** Normalise une valeur stockée : toute valeur inconnue retombe sur [MODE_AUTO]. */
    private fun normalize(raw: String?): String = when (raw) {
        // The match is exact and case-sensitive: "ON" or " on" fall back to MODE_AUTO.
        MODE_ON, MODE_OFF -> raw
        else -> MODE_AUTO
    }
}
