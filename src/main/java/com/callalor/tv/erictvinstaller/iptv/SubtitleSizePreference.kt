package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

/**
 * Taille des sous-titres choisie par l'utilisateur, persistée dans les préférences `iptv_prefs`
 * et gardée en cache mémoire.
 *
 * Tout changement effectif de taille lève [liveRebuildPending], consommé par
 * [takeLiveRebuildPending].
 */
object SubtitleSizePreference {
    private const val PREFS_NAME = "iptv_prefs"
    const val KEY_SCALE = "subtitle_text_scale"

    const val SIZE_SMALL = "small"
    const val SIZE_NORMAL = "normal"
    const val SIZE_LARGE = "large"
    const val SIZE_XLARGE = "xlarge"

    @Volatile private var cachedSize: String? = null
    @Volatile private var liveRebuildPending = false

    /** Consomme la demande de reconstruction posée lors d'un changement de taille. */
    fun takeLiveRebuildPending(): Boolean {
        // Reading clears the flag, so later calls return false until another change sets it.
        val pending = liveRebuildPending
        liveRebuildPending = false
        return pending
    }

    /**
     * A failed preference read yields null, which normalizes to normal. The result is cached, so
     * storage is read only until invalidateCache().
     */
    fun size(context: Context): String = cachedSize
        ?: normalize(
            runCatching {
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_SCALE, SIZE_NORMAL)
            }.getOrNull()
        ).also { cachedSize = it }

    /**
     * Persiste la taille (normalisée) ; lève [liveRebuildPending] si elle diffère de la taille
     * courante.
     */
    fun setSize(context: Context, size: String) {
        val normalized = normalize(size)
        // The comparison runs before cachedSize is overwritten, because size() may first load the
        // stored value and cache it.
        if (normalized != size(context)) liveRebuildPending = true
        cachedSize = normalized
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_SCALE, normalized).apply()
    }

    /** Vide le cache mémoire : la prochaine lecture relit la préférence. */
    fun invalidateCache() { cachedSize = null }

    /**
     * Relit la préférence et lève [liveRebuildPending] si la taille a changé depuis la valeur en
     * cache (écriture faite sans passer par [setSize]).
     */
    fun markChangedExternally(context: Context) {
        val before = cachedSize
        cachedSize = null
        val after = size(context)
        // With nothing cached there is no previous value to compare, so the first read never flags
        // a rebuild.
        if (before != null && before != after) liveRebuildPending = true
    }

    /**
     * Example: "large" gives 135, so scale() returns 1.35. Unknown values give 100.
     */
    fun percent(size: String): Int = when (normalize(size)) {
        SIZE_SMALL -> 80
        SIZE_LARGE -> 135
        SIZE_XLARGE -> 170
        else -> 100
    }

    /** Facteur correspondant à [percent] (100 % = 1.0). */
    fun scale(size: String): Float = percent(size) / 100f

    /**
     * The sizes cycle small, normal, large, xlarge, then back to small. An unknown value counts as
     * normal and moves to large.
     */
    fun next(size: String): String = when (normalize(size)) {
        SIZE_SMALL -> SIZE_NORMAL
        SIZE_NORMAL -> SIZE_LARGE
        SIZE_LARGE -> SIZE_XLARGE
        else -> SIZE_SMALL
    }

    fun label(size: String): String = when (normalize(size)) {
        SIZE_SMALL -> "Petit"
        SIZE_LARGE -> "Grand"
        SIZE_XLARGE -> "Très grand"
        else -> "Normal (par défaut)"
    }

    /**
     * Any unknown, misspelled or null value becomes SIZE_NORMAL, so a corrupted preference reads
     * as normal size.
     */
    private fun normalize(raw: String?): String = when (raw) {
        SIZE_SMALL, SIZE_LARGE, SIZE_XLARGE -> raw
        else -> SIZE_NORMAL
    }
}
