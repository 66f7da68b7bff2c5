package com.callalor.tv.erictvinstaller.iptv

/**
 * Lecture du TMDB Id fourni par un provider.
 *
 * On accepte une valeur fournie seulement si elle est un identifiant TMDB entier positif
 * plausible ; tout le reste (vide, "null", "N/A", 0, négatif, décimal, texte) est rejeté.
 */
object ProviderTmdbId {

    /**
     * Ten digits are enough for Int.MAX_VALUE (2147483647); longer strings are rejected before
     * parsing.
     */
    private const val MAX_LEN = 10

    /** Valide une valeur brute fournie par le provider. Aucune inférence, aucun score. */
    fun parse(raw: String?): Int? {
        var s = raw?.trim().orEmpty()
        if (s.isEmpty() || s.equals("null", ignoreCase = true)) return null
        // Un Id écrit en flottant ("603.0") perd son suffixe décimal nul.
        if (s.endsWith(".0")) s = s.dropLast(2)
        // Borne de plausibilité : uniquement des chiffres, au plus 10, et une valeur
        // comprise entre 1 et 2 147 483 647.
        if (s.isEmpty() || s.length > MAX_LEN || s.any { it !in '0'..'9' }) return null
        // Ten digits always fit in a Long, so "9999999999" parses here and is then refused as
        // above Int.MAX_VALUE.
        val v = s.toLongOrNull() ?: return null
        return v.takeIf { it in 1..Int.MAX_VALUE }?.toInt()
    }

    /** Première valeur valide parmi les valeurs candidates. */
    fun firstOf(vararg raws: String?): Int? {
        // The first valid value wins; null or invalid entries are skipped in order.
        for (r in raws) parse(r)?.let { return it }
        return null
    }
}
