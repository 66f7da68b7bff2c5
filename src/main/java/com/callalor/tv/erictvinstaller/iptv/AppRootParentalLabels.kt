package com.callalor.tv.erictvinstaller.iptv

import java.text.Normalizer

private val ADULT_LABEL_DIACRITICS_REGEX = Regex("\\p{InCombiningDiacriticalMarks}+")
private val ADULT_LABEL_NON_TOKEN_REGEX = Regex("[^A-Z0-9+]+")

/**
 * Nom de catégorie ou de flux d'allure adulte (verrou adulte par défaut). Même règle de mots que
 * ParentalContentFilter.isAdultLabel, qui est encore hors du build ; à faire suivre vers elle
 * quand elle y entre.
 */
fun looksAdultLabel(label: String?): Boolean {
    if (label.isNullOrEmpty()) return false
    val n = Normalizer.normalize(label, Normalizer.Form.NFD)
        .replace(ADULT_LABEL_DIACRITICS_REGEX, "")
        .trim()
        .uppercase()
    val padded = " $n "
    val paddedTokens = " ${ADULT_LABEL_NON_TOKEN_REGEX.replace(n, " ")} "
    return listOf(" ADULT ", " ADULTE ", " FOR ADULTS ", " XXX ", " 18+ ", " PORN ", " PORNO ", " EROTIC ", " EROTIQUE ", " HOT ")
        .any { padded.contains(it) } ||
        listOf(" XX ", " XXX ", " X X X ", " X18 ").any { paddedTokens.contains(it) }
}
