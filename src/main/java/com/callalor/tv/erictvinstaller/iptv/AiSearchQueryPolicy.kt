/*
 * Cleans a raw search query and checks it before use. It trims the text and turns each run of
 * whitespace into one space, so "  a \n b " becomes "a b". Blank input is rejected, and so is
 * input over the length limit.
 */
package com.callalor.tv.erictvinstaller.iptv

internal object AiSearchQueryPolicy {
    const val MAX_CODE_POINTS = 2_000

    private val whitespace = Regex("\\s+")

    fun validate(raw: String): AiSearchQueryValidation {
        val normalized = whitespace.replace(raw.trim(), " ")
        if (normalized.isBlank()) return AiSearchQueryValidation("", "Recherche vide.")
        // Length is counted in code points, so a surrogate-pair emoji counts once toward the 2,000
        // limit.
        val length = normalized.codePointCount(0, normalized.length)
        return if (length > MAX_CODE_POINTS) {
            AiSearchQueryValidation(
                "",
                "Question trop longue : 2 000 caractères maximum. Raccourcis-la avant de relancer."
            )
        } else {
            AiSearchQueryValidation(normalized)
        }
    }
}
