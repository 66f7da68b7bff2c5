package com.callalor.tv.erictvinstaller.iptv

import java.text.Normalizer

/**
 * Marqueur de partie d'un titre VOD.
 *
 * La partie est lue sur le titre brut du provider et ne sert qu'à *voir* la différence
 * entre des parties d'une même oeuvre, jamais à la créer (l'identité reste portée par
 * l'Id TMDB).
 */
object ProviderWorkPartMarker {
    // "part 1", "part.1", "partie 1", "part 02", "1 part", "1ere partie", "2nd part"
    private val PART_WORD_THEN_NUMBER = Regex("\\b(?:partie|part)\\.?\\s*0*(\\d{1,2})\\b")
    private val NUMBER_THEN_PART_WORD = Regex("\\b0*(\\d{1,2})\\s*(?:e|eme|ere|er|nd|st|rd|th)?\\s+(?:partie|part)\\b")
    /**
     * Lookarounds refuse a digit or slash on either side, so "12/05/2020" never matches.
     */
    private val FRACTION = Regex("(?<![\\d/])0*(\\d{1,2})\\s*/\\s*0*(\\d{1,2})(?![\\d/])")
    private val ORDINAL_WORDS = listOf(
        "premiere partie" to 1,
        "deuxieme partie" to 2,
        "seconde partie" to 2,
        "troisieme partie" to 3,
        "quatrieme partie" to 4,
        "first part" to 1,
        "second part" to 2,
        "third part" to 3,
    )

    /**
     * Clé `pN` si un marqueur de partie est présent dans le titre, sinon chaîne vide.
     * Les chiffres romains ne sont pas reconnus.
     */
    fun of(name: String): String {
        // Accents are stripped so "deuxième partie" matches the ASCII patterns and word list.
        val low = Normalizer.normalize(name, Normalizer.Form.NFD)
            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
            .lowercase()
        // Order sets precedence: part words, then ordinal words, then fractions. Leading zeros
        // drop, so "part 02" gives p2.
        PART_WORD_THEN_NUMBER.find(low)?.let { return "p${it.groupValues[1].toInt()}" }
        NUMBER_THEN_PART_WORD.find(low)?.let { return "p${it.groupValues[1].toInt()}" }
        ORDINAL_WORDS.firstOrNull { low.contains(it.first) }?.let { return "p${it.second}" }
        // Fraction « 1/2 » avec un total entre 2 et 20 ; « 1984/12 » n'est pas retenu.
        FRACTION.find(low)?.let { match ->
            val index = match.groupValues[1].toInt()
            val total = match.groupValues[2].toInt()
            // "1/2" gives p1; "3/2" fails the index bound and "1/25" fails the 2..20 total.
            if (index in 1..total && total in 2..20) return "p$index"
        }
        return ""
    }
}
