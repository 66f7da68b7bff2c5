/*
 * Turns a spoken or typed search query into a direct-play request, then picks the one stream that
 * the request names unambiguously. appRootDirectPlayRequest normalizes the query and requires a
 * play verb. It rejects schedule or replay phrasing, strips verbs and noise words, and classifies
 * what remains as live TV or radio from explicit words and the alias tables.
 * appRootDirectPlayFindSingleExact filters search results by that type and compares compact forms
 * of the target and its aliases against compact forms of each stream name. Query and stream names
 * go through the same normalize and compact steps, so both sides are compared in the same form.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

/**
 * Play verbs: a query must contain one to count as direct play, and words matching them are
 * removed from the target.
 */
private val appRootDirectPlayCommandRegex = Regex(
    "\\b(?:met|mets|mettre|ouvre|ouvrir|lance|lancer|joue|zappe|zap|selectionne|selectionner|regarde|regarder)\\b"
)

/**
 * Schedule, replay and "which channel" phrasing marks an information request rather than a play
 * command, so any match returns null.
 */
private val appRootDirectPlayBlockedIntentRegex = Regex(
    "\\b(?:programme|programmes|emission|emissions|replay|rattrapage|rediffusion|hier|demain|ce\\s+soir|aujourd\\s+hui|aujourdhui|quelle\\s+chaine|sur\\s+quelle\\s+chaine|diffuse|diffusee|diffusion)\\b"
)

/**
 * Display name mapped to spoken variants; variants in one list are treated as equivalent when
 * matching stream names, and membership marks a target as live TV.
 */
private val appRootDirectPlayLiveAliases = mapOf(
    "" to listOf("", "", "", ""),
    "France 2" to listOf("france 2", "france deux", "", "fr deux"),
    "France 3" to listOf("france 3", "france trois", "", "fr trois"),
    "France 4" to listOf("france 4", "france quatre", "", "fr quatre"),
    "France 5" to listOf("france 5", "france cinq", "", "fr cinq"),
    "" to listOf("", ""),
    "" to listOf("", ""),
    "" to listOf("", ""),
    "" to listOf("", ""),
    "Arte" to listOf("arte"),
    "Canal+" to listOf("canal+", "canal plus", "canalplus"),
    "" to listOf("", "", ""),
    "CNews" to listOf("cnews", "c news"),
    "" to listOf("", ""),
    "L Equipe" to listOf("equipe", "l equipe", "lequipe"),
    "beIN Sports" to listOf("bein", "bein sport", "bein sports"),
    "" to listOf("", "", ""),
    "" to listOf("", "", "")
)

/**
 * Same shape for radio stations; a target found in both tables is ambiguous and falls back to
 * explicit radio or TV words.
 */
private val appRootDirectPlayRadioAliases = mapOf(
    "" to listOf("", "", ""),
    "RTL" to listOf("rtl", ""),
    "" to listOf("", ""),
    "Europe 1" to listOf("europe 1", "europe un"),
    "France Inter" to listOf("france inter"),
    "France Info" to listOf("france info", "franceinfo"),
    "France Culture" to listOf("france culture"),
    "France Musique" to listOf("france musique"),
    "France Bleu" to listOf("france bleu"),
    "Fun Radio" to listOf("fun radio", ""),
    "Skyrock" to listOf("skyrock"),
    "Nostalgie" to listOf("nostalgie"),
    "Cherie FM" to listOf("cherie fm", "cherie"),
    "" to listOf("", ""),
    "RTL2" to listOf("rtl2", "rtl 2", "")
)

private val appRootDirectPlayNoiseWords = setOf(
    "", "", "", "",
    "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "", "", "", "", "",
    "", "", "", ""
)

/**
 * Words dropped from stream names before compaction, such as the resolution tags 1080 and 720, so
 * a tagged name can still equal the bare channel target.
 */
private val appRootDirectPlayDecorWords = setOf(
    "", "", "", "", "", "", "", "", "", "",
    "1080", "", "720", "", "2160", "", "",
    "", "", "", "", "", "", "", ""
)

/**
 * Returns null unless the query is a play command with a usable target; type stays null when
 * neither the tables nor explicit words decide.
 */
fun appRootDirectPlayRequest(query: String): AppRootDirectPlayRequest? {
    val normalized = appRootDirectPlayNormalize(query)
    if (normalized.isBlank()) return null
    if (!appRootDirectPlayCommandRegex.containsMatchIn(normalized)) return null
    if (appRootDirectPlayBlockedIntentRegex.containsMatchIn(normalized)) return null

    val words = normalized.split(*charArrayOf())
        .map { it.trim() }
        .filter(String::isNotBlank)
        .filterNot { it.matches(appRootDirectPlayCommandRegex) }
        .filterNot { it in appRootDirectPlayNoiseWords }
    // Targets under two characters after stripping give no request.
    val target = words.joinToString(" ").trim().takeIf { it.length >= 2 } ?: return null
    val hasRadioWords = Regex("\\b(?:radio|radios|fm)\\b").containsMatchIn(normalized)
    val hasLiveWords = Regex("\\b(?:chaine|chaines|canal|tv|tele|television|direct)\\b").containsMatchIn(normalized)
    val compact = appRootDirectPlayCompact(target)
    // Compaction can shorten the target further, so the length check is repeated on the compact
    // form.
    if (compact.length < 2) return null

    val liveMatch = appRootDirectPlayAliasType(target, appRootDirectPlayLiveAliases)
    val radioMatch = appRootDirectPlayAliasType(target, appRootDirectPlayRadioAliases)
    // Explicit radio/TV words win when the target is a known alias of that kind; otherwise an unambiguous alias decides.
    val type = when {
        hasRadioWords && radioMatch -> AppRootDirectPlayType.RADIO
        hasLiveWords && liveMatch -> AppRootDirectPlayType.LIVE
        liveMatch && !radioMatch -> AppRootDirectPlayType.LIVE
        radioMatch && !liveMatch -> AppRootDirectPlayType.RADIO
        // When no table decides, an explicit word alone sets the type; radio is checked first, so
        // a query with both kinds of words becomes RADIO.
        hasRadioWords -> AppRootDirectPlayType.RADIO
        hasLiveWords -> AppRootDirectPlayType.LIVE
        else -> null
    }
    return AppRootDirectPlayRequest(type = type, target = target, targetCompact = compact)
}

/**
 * Returns a stream only when exactly one candidate of the allowed types matches; zero or several
 * matches give null.
 */
fun appRootDirectPlayFindSingleExact(
    request: AppRootDirectPlayRequest,
    results: List<StreamEntity>
): StreamEntity? {
    val types = when (request.type) {
        AppRootDirectPlayType.LIVE -> setOf("LIVE")
        AppRootDirectPlayType.RADIO -> setOf("RADIO")
        // An untyped request accepts both kinds.
        null -> setOf("LIVE", "RADIO")
    }
    return results
        .filter { it.type in types && appRootDirectPlayStreamMatches(request, it.name) }
        .singleOrNull()
}

private fun appRootDirectPlayStreamMatches(request: AppRootDirectPlayRequest, streamName: String): Boolean {
    // Adds compact aliases from any list containing the target, so "france deux" also matches a
    // stream named "France 2".
    val targets = appRootDirectPlayAliasCompacts(request.target) + request.targetCompact
    val streamCompacts = appRootDirectPlayStreamCompacts(streamName)
    return targets.any { it in streamCompacts }
}

private fun appRootDirectPlayAliasType(target: String, aliases: Map<String, List<String>>): Boolean {
    val compact = appRootDirectPlayCompact(target)
    return aliases.values.flatten().any { appRootDirectPlayCompact(it) == compact }
}

private fun appRootDirectPlayAliasCompacts(target: String): Set<String> {
    val compact = appRootDirectPlayCompact(target)
    // The linked set keeps the target's own compact form first and drops duplicates when several
    // lists contain it.
    val matched = linkedSetOf(compact)
    (appRootDirectPlayLiveAliases.values + appRootDirectPlayRadioAliases.values)
        .map { values -> values.map(::appRootDirectPlayCompact) }
        .forEach { values ->
            if (compact in values) matched += values
        }
    // Aliases that compact to under two characters contribute nothing.
    return matched.filterTo(linkedSetOf()) { it.length >= 2 }
}

private fun appRootDirectPlayStreamCompacts(value: String): Set<String> {
    val words = appRootDirectPlayNormalize(value)
        .split(*charArrayOf())
        .map { it.trim() }
        .filter(String::isNotBlank)
        .filterNot { it in appRootDirectPlayDecorWords }
    // Yields up to two forms: the whole cleaned name and the name with one further word filtered
    // out; either may equal a target.
    return buildSet {
        appRootDirectPlayCompact(words.joinToString(" ")).takeIf { it.length >= 2 }?.let(::add)
        appRootDirectPlayCompact(words.filterNot { it == "" }.joinToString(" ")).takeIf { it.length >= 2 }?.let(::add)
    }
}

/**
 * Shared by query, alias and stream-name processing, so both sides reach the same form.
 */
private fun appRootDirectPlayNormalize(value: String): String {
    return normalizeForSearch(value)
        .replace(Regex(""), " ")
        .replace(Regex(""), " ")
        .trim()
}

/**
 * Normalized value with a further pattern removed; all matching compares these forms.
 */
private fun appRootDirectPlayCompact(value: String): String {
    return appRootDirectPlayNormalize(value).replace(Regex(""), "")
}
