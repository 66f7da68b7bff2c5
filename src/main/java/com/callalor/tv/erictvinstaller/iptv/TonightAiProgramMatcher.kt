package com.callalor.tv.erictvinstaller.iptv

/**
 * Rapprochement de deux titres de programme déjà passés par [normalizeGuideKey] (résultats
 * sportifs ↔ grille du jour) : mêmes titres, ou tous les mots du plus court présents dans l'autre.
 */
internal object TonightAiProgramMatcher {
    fun titlesMatch(a: String, b: String): Boolean {
        if (a.isEmpty() || b.isEmpty()) return false
        if (a == b) return true
        val wordsA = a.split(' ').filter { it.isNotEmpty() }.toSet()
        val wordsB = b.split(' ').filter { it.isNotEmpty() }.toSet()
        val (shorter, longer) = if (wordsA.size <= wordsB.size) wordsA to wordsB else wordsB to wordsA
        return shorter.isNotEmpty() && longer.containsAll(shorter)
    }
}
