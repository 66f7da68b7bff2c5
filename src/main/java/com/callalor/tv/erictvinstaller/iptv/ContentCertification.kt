/*
 * Turns a free-form age rating into a compact badge label, or null when the rating is unknown. The
 * text is trimmed and upper-cased, then "ANS" and "+" are removed. The first one- or two-digit
 * number is then bucketed by age. Only text with no digit reaches the table of known codes. Stored
 * values go through the same path with no country.
 */
package com.callalor.tv.erictvinstaller.iptv

private val CERTIFICATION_NUMBER_REGEX: Regex = Regex("""(\d{1,2})""")

/**
 * Affichage des pastilles d'âge pour une valeur stockée : même normalisation que TMDB, sans pays.
 */
fun normalizeStoredCertificationDisplayLabel(rawRating: String?): String? =
    normalizeTmdbCertificationDisplayLabel(rawCountry = null, rawRating = rawRating)

/**
 * Ramène une classification (âge, code MPAA / TV, libellé français) à une pastille compacte
 * (TP, 7+, 10+, 12+, 16+, 18+) ; null si inconnue.
 */
fun normalizeTmdbCertificationDisplayLabel(
    rawCountry: String?,
    rawRating: String?
): String? {
    val rawRating = rawRating?.trim().orEmpty()
    if (rawRating.isBlank()) return null
    val r = rawRating.uppercase().replace("ANS", "").replace("+", "").trim()
    if (r.isBlank() || r == "?") return null
    // Digits are tried before the code table, so "PG-13" gives 13 and then "12+", and "MA15+"
    // becomes "MA15" and then "16+". A lone "3" falls into the else branch and gives "3+".
    CERTIFICATION_NUMBER_REGEX.find(r)?.groupValues?.getOrNull(1)?.toIntOrNull()?.let { age ->
        return when {
            age >= 18 -> "18+"
            age >= 15 -> "16+"
            age >= 12 -> "12+"
            age >= 10 -> "10+"
            age >= 7 -> "7+"
            age <= 0 -> null
            else -> "$age+"
        }
    }
    return when (r) {
        "U", "A", "AL", "G", "TP", "TOUT PUBLIC", "TOUT PULIC", "TOUS PUBLICS",
        "TOUS PUBLIC", "TOUT PUBLICS", "TV-Y", "TV-G" -> "TP"
        "Y7", "TV-Y7", "TV-Y7-FV" -> "7+"
        "PG", "M", "TV-PG" -> "10+"
        "12", "12A", "PG-13", "TV-14" -> "12+"
        "15", "16", "MA15+", "R" -> "16+"
        "18", "R18", "NC-17", "X", "TV-MA", "AO" -> "18+"
        "-", "--", "NA", "N/R", "NR", "N/A", "N A", "UNRATED", "NOT RATED" -> null
        else -> {
            // Unmatched text that contains "INTERDIT" becomes "18+" only when the country is "FR"
            // (any case); every other unmatched text gives null.
            if (rawCountry?.uppercase() == "FR" && r.contains("INTERDIT")) "18+" else null
        }
    }
}
