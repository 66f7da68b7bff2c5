/*
 * Turns free-form movie or series titles into forms that can be compared. normalize strips
 * bracketed text, punctuation and diacritics, lowercases, and maps roman numerals and number words
 * to digits. It then drops quality, stop and year tokens to build a Norm with a key and token
 * sets. literalKey runs a lighter filter that keeps articles and word order. The other helpers
 * pull out and compare a release year, score a name by resolution markers, and cut subtitles off
 * candidate titles; all state is immutable tables, so calls need no order.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.text.Normalizer
import java.util.Locale

object TitleNormalizer {

    /**
     * tokens holds the key tokens plus singular aliases, and allTokens adds concatenations of
     * them; year can be set even when key is empty.
     */
    data class Norm(
        val key: String,
        val year: Int?,
        val tokens: Set<String>,
        val allTokens: Set<String>,
    )

    /**
     * Unanchored, so it matches 1900-2099 anywhere, even inside a longer digit run: "12019" yields
     * 2019.
     */
    private val YEAR_REGEX = Regex("(19\\d{2}|20\\d{2})")

    private val WHITESPACE_REGEX = Regex("\\s+")

    private val BRACKET_REGEX = Regex("\\[[^\\]]*\\]")
    private val PAREN_REGEX = Regex("\\([^\\)]*\\)")
    private val BRACE_REGEX = Regex("\\{[^\\}]*\\}")

    private val DASH_REGEX = Regex("[\u2013\u2014]")
    private val NON_ALNUM_REGEX = Regex("[^\\p{L}\\p{N}]+")
    private val DIACRITICS_REGEX = Regex("\\p{InCombiningDiacriticalMarks}+")

    /**
     * Looked up per whole token, so a lone "i" or "v" becomes "1" or "5" and then survives the
     * single-letter filter as a digit.
     */
    private val romanMap = mapOf(
        "i" to "1",
        "ii" to "2",
        "iii" to "3",
        "iv" to "4",
        "v" to "5",
        "vi" to "6",
        "vii" to "7",
        "viii" to "8",
        "ix" to "9",
        "x" to "10",
        "xi" to "11",
        "xii" to "12",
        "xiii" to "13",
        "xiv" to "14",
        "xv" to "15",
        "xvi" to "16",
        "xvii" to "17",
        "xviii" to "18",
        "xix" to "19",
        "xx" to "20",
    )

    /**
     * Applied after romanMap, so French "un" becomes "1" before the stop-token check and is kept;
     * the duplicate "six" entry maps to the same value.
     */
    private val numberWords = mapOf(
        "one" to "1",
        "two" to "2",
        "three" to "3",
        "four" to "4",
        "five" to "5",
        "six" to "6",
        "seven" to "7",
        "eight" to "8",
        "nine" to "9",
        "ten" to "10",
        "un" to "1",
        "une" to "1",
        "deux" to "2",
        "trois" to "3",
        "quatre" to "4",
        "cinq" to "5",
        "six" to "6",
        "sept" to "7",
        "huit" to "8",
        "neuf" to "9",
        "dix" to "10",
    )

    /**
     * Removed only on exact token match, so "1080p" goes but "1080i" stays.
     */
    private val qualityTokens = setOf(
        "uhd", "4k", "2160", "2160p",
        "hdr", "dv", "dolby", "vision",
        "fhd", "1080", "1080p",
        "hd", "720", "720p",
        "sd",
        "hevc", "h265", "x265", "x264", "h264",
        "bluray", "brrip", "webrip", "web", "remux",
        "vf", "vff", "vostfr", "multi",
        "truehd", "atmos", "dts", "ac3",
    )

    /**
     * Used by normalize and expandTitleCandidates and exposed as queryStopTokens; literalKey uses
     * the narrower literalDroppedTokens, which keeps articles.
     */
    private val stopTokens = setOf(
        "le", "la", "les", "l", "un", "une", "des", "du", "de", "d",
        "the", "a", "an",
        "of", "and", "et",
        "fr", "en", "es", "it", "pt", "br", "de", "nl", "ru", "tr", "ar", "pl", "ro", "cs", "sk",
        "film", "movie", "serie", "series", "saison", "season", "episode", "ep", "part", "partie",
    )

    /**
     * Tokens dropped from literal keys (language tags and generic category words).
     */
    private val literalDroppedTokens = setOf(
        "fr", "en", "es", "it", "pt", "br", "nl", "ru", "tr", "ar", "pl", "ro", "cs", "sk",
        "film", "movie", "serie", "series", "saison", "season", "episode", "ep", "part", "partie",
    )

    /**
     * Substring checks in priority order, so "uhd" scores 30 before "hd" can match; any word
     * containing "hd" (e.g. "shadow") scores 10.
     */
    fun qualityScore(name: String): Int {
        val lower = name.lowercase()
        return when {
            lower.contains("uhd") || lower.contains("4k") || lower.contains("2160") -> 30
            lower.contains("fhd") || lower.contains("1080") -> 20
            lower.contains("hd") || lower.contains("720") -> 10
            else -> 0
        }
    }

    /**
     * Takes the first match, while normalize takes the last; null, blank or year-less input gives
     * null.
     */
    fun parseYear(raw: String?): Int? {
        val s = raw?.trim().orEmpty()
        if (s.isBlank()) return null
        val m = YEAR_REGEX.find(s) ?: return null
        return m.value.toIntOrNull()?.takeIf { it in 1900..2105 }
    }

    fun yearCompatible(itemYear: Int, hintYear: Int, delta: Int = 1): Boolean {
        // Inclusive: 2019 vs 2020 with delta 1 is compatible, 2018 vs 2020 is not.
        return kotlin.math.abs(itemYear - hintYear) <= delta
    }

    /** True if any candidate normalizes to at least [minTokens] tokens. */
    fun hasCandidateWithAtLeastTokens(titleCandidates: List<String>, minTokens: Int): Boolean {
        // Runs the full normalize on each candidate and stops at the first that qualifies.
        return titleCandidates.any { normalize(it).tokens.size >= minTokens }
    }

    /** Query-oriented stopwords. */
    internal val queryStopTokens: Set<String> get() = stopTokens

    /**
     * Expand title candidates by splitting on common separators.
     * Deterministic and order-preserving.
     */
    fun expandTitleCandidates(titleCandidates: List<String>): List<String> {
        val out = ArrayList<String>(titleCandidates.size * 3)
        for (raw in titleCandidates) {
            val t = raw.trim()
            // Each trimmed, non-blank candidate is kept first, ahead of any prefix cut from it.
            if (t.isBlank()) continue

            // Add raw candidate
            out.add(t)

            // Try splitting on ":"
            val beforeColon = t.substringBefore(":").trim()
            // beforeColon differs from t only when a colon is present. A prefix needs two tokens
            // longer than two characters that are not stop tokens: "Star Wars: Episode IV" adds
            // "Star Wars", but "The Matrix: Reloaded" adds nothing because "the" is a stop token.
            if (beforeColon.isNotBlank() && beforeColon.length >= 3 && beforeColon != t) {
                // Only add if it has at least 2 informational tokens (not just stop words)
                val tokens = beforeColon.lowercase().split(Regex("\\s+")).filter { it.length > 2 && it !in stopTokens }
                if (tokens.size >= 2) {
                    out.add(beforeColon)
                }
            }

            // Try splitting on " - "
            val beforeDash = t.substringBefore(" - ").trim()
            // Needs spaces around the dash, so hyphenated words such as "Spider-Man" are not
            // split.
            if (beforeDash.isNotBlank() && beforeDash.length >= 3 && beforeDash != t) {
                val tokens = beforeDash.lowercase().split(Regex("\\s+")).filter { it.length > 2 && it !in stopTokens }
                if (tokens.size >= 2) {
                    out.add(beforeDash)
                }
            }

            // Try splitting on "  " (double space)
            val beforeDoubleSpace = t.substringBefore("  ").trim()
            // A double space is treated as a separator between title and trailing text.
            if (beforeDoubleSpace.isNotBlank() && beforeDoubleSpace.length >= 3 && beforeDoubleSpace != t) {
                val tokens = beforeDoubleSpace.lowercase().split(Regex("\\s+")).filter { it.length > 2 && it !in stopTokens }
                if (tokens.size >= 2) {
                    out.add(beforeDoubleSpace)
                }
            }
        }

        // Deduplicate while preserving order
        return out.distinct()
    }

    fun normalize(input: String): Norm {
        val raw0 = input.trim()
        // Blank input gives an empty key and a null year.
        if (raw0.isBlank()) {
            return Norm(key = "", year = null, tokens = emptySet(), allTokens = emptySet())
        }

        // Keep common ligatures readable even when we drop diacritics.
        val raw = raw0
            .replace("œ", "oe", ignoreCase = true)
            .replace("æ", "ae", ignoreCase = true)

        var s = raw
        // Non-nested removal: "Title [FR] (2019)" becomes "Title"; the year is later read from the
        // untouched input.
        s = BRACKET_REGEX.replace(s, " ")
        s = PAREN_REGEX.replace(s, " ")
        s = BRACE_REGEX.replace(s, " ")

        // Map quote variants to a plain apostrophe.
        s = s
            .replace("  ", "'")
            .replace("`", "'")
            .replace("  ", "'")

        // Common separators/punctuation => spaces
        s = s
            .replace('&', ' ')
            .replace(DASH_REGEX, " ")
            .replace(NON_ALNUM_REGEX, " ")
            .trim()

        // Input made only of punctuation or bracketed text ends here with no year.
        if (s.isBlank()) {
            return Norm(key = "", year = null, tokens = emptySet(), allTokens = emptySet())
        }

        // Diacritics removal
        val nfd = Normalizer.normalize(s, Normalizer.Form.NFD)
        // NFD splits accented letters into base plus combining mark, so removing the marks turns
        // "é" into "e".
        s = DIACRITICS_REGEX.replace(nfd, "")
            .lowercase(Locale.ROOT)

        var tokens = WHITESPACE_REGEX.split(s)
            .map { it.trim() }
            .filter { it.isNotBlank() }

        if (tokens.isEmpty()) {
            return Norm(key = "", year = null, tokens = emptySet(), allTokens = emptySet())
        }

        // Read from the original input, so a parenthesised year still counts; with several, the
        // last wins: "2001 A Space Odyssey (1968)" gives 1968.
        val year = YEAR_REGEX.findAll(input).lastOrNull()?.value?.toIntOrNull()

        // Normalize roman numerals and number words
        tokens = tokens.map { t ->
            val mapped = romanMap[t] ?: t
            // "ii" becomes "2" through romanMap; "deux" becomes "2" through numberWords.
            numberWords[mapped] ?: mapped
        }

        // Drop years/technical tokens from key
        val keyTokens = tokens.filterNot { t ->
            t in qualityTokens
        }.filterNot { t ->
            t in stopTokens
        }.filterNot { t ->
            // drop 4-digit years
            t.length == 4 && t.all { it.isDigit() }
        }.filter { t ->
            // drop standalone letters
            if (t.length < 2 && t.any { !it.isDigit() }) false else true
        }

        // The year is kept even when every token was filtered out.
        if (keyTokens.isEmpty()) {
            return Norm(key = "", year = year, tokens = emptySet(), allTokens = emptySet())
        }

        // Simple plural handling (token-based): keep alias when it ends with 's' but not 'ss'.
        val token1 = LinkedHashSet<String>(keyTokens.size)
        for (t in keyTokens) {
            token1.add(t)
            // "avengers" adds "avenger"; "boss" (double s), "bus" (too short) and "s01s" (has a
            // digit) add nothing.
            if (t.length >= 4 && t.endsWith('s') && !t.endsWith("ss") && !t.any { it.isDigit() }) {
                val stripped = t.dropLast(1)
                if (stripped.length >= 3) token1.add(stripped)
            }
        }

        // Secondary tokens for concatenation
        val token2 = LinkedHashSet<String>(token1)

        // Add short concatenations for title comparison
        val tok3 = token1.toList()
        // Applies only to 2 to 5 tokens. Singular aliases sit right after their source, so
        // "avengers endgame" also yields pairs such as "avengersavenger". "spider man" adds
        // "spiderman" as both a pair and the whole join, and the set keeps one copy.
        if (tok3.size in 2..5) {
            for (i in 0 until tok3.size - 1) {
                val a = tok3[i]
                val b = tok3[i + 1]
                val joined = (a + b).trim()
                if (joined.length in 4..20) token2.add(joined)
            }
            val allJoined = tok3.joinToString("").trim()
            if (allJoined.length in 6..28) token2.add(allJoined)
        }

        return Norm(
            key = token1.joinToString(" "),
            year = year,
            tokens = token1,
            allTokens = token2,
        )
    }

    /**
     * Shares normalize's cleanup but keeps articles, single letters, duplicates and order, adds no
     * plural aliases and returns no year. Example: "The Matrix (1999) 1080p" gives "the matrix".
     */
    fun literalKey(input: String): String {
        val raw0 = input.trim()
        if (raw0.isBlank()) return ""
        val raw = raw0
            .replace("œ", "oe", ignoreCase = true)
            .replace("æ", "ae", ignoreCase = true)

        var s = raw
        s = BRACKET_REGEX.replace(s, " ")
        s = PAREN_REGEX.replace(s, " ")
        s = BRACE_REGEX.replace(s, " ")
        s = s.replace('&', ' ')
            .replace(DASH_REGEX, " ")
            .replace(NON_ALNUM_REGEX, " ")
            .trim()
        if (s.isBlank()) return ""

        val nfd = Normalizer.normalize(s, Normalizer.Form.NFD)
        s = DIACRITICS_REGEX.replace(nfd, "")
            .lowercase(Locale.ROOT)

        val tokens = WHITESPACE_REGEX.split(s)
            .map { it.trim() }
            .filter { it.isNotBlank() }

        val out = ArrayList<String>(tokens.size)
        for (t0 in tokens) {
            val mapped1 = romanMap[t0] ?: t0
            val mapped2 = numberWords[mapped1] ?: mapped1
            if (mapped2 in qualityTokens) continue
            // "de" is missing from literalDroppedTokens, so it stays in literal keys.
            if (mapped2 in literalDroppedTokens) continue
            // drop 4-digit years
            if (mapped2.length == 4 && mapped2.all { it.isDigit() }) continue
            out.add(mapped2)
        }

        // If every token was dropped, the join returns an empty string.
        return out.joinToString(" ")
    }
}
