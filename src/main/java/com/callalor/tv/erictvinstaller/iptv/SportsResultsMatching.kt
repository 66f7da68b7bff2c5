package com.callalor.tv.erictvinstaller.iptv

import kotlin.math.abs

private val CHANNEL_QUALITY_WORDS = setOf("sd", "hd", "fhd", "uhd", "4k", "hevc")
private val CHANNEL_COUNTRY_WORDS = setOf("fr", "fra", "france")

/**
 * Les clés sous lesquelles un nom de chaîne est cherché dans l'index des chaînes : le nom normalisé
 * ([normalizeGuideKey]), puis sans sa qualité finale (« hd », « fhd »…) et sans son préfixe de pays
 * (« fr ») ; « FR: Canal+ Sport HD » donne aussi « canal sport ».
 */
internal fun programGuideChannelLookupKeys(name: String): List<String> {
    val words = normalizeGuideKey(name).split(' ').filter { it.isNotEmpty() }
    val noQuality = words.dropLastWhile { it in CHANNEL_QUALITY_WORDS }
    val noCountry = words.dropWhile { it in CHANNEL_COUNTRY_WORDS }
    val bare = noQuality.dropWhile { it in CHANNEL_COUNTRY_WORDS }
    return listOf(words, noQuality, noCountry, bare).map { it.joinToString(" ") }.filter { it.isNotEmpty() }.distinct()
}

/**
 * Les autres chaînes de la famille de [name] (même nom à la qualité ou au numéro près) qui ont un
 * rattrapage, hors [streamId] : leurs replays peuvent porter le match quand la chaîne annoncée n'en a pas.
 */
internal fun sportsResultsFamilyStreamIds(
    name: String,
    streamId: Int,
    channelIndex: Map<String, Int>?,
    catchupIndex: Map<Int, Int>?,
): List<Int> {
    val index = channelIndex ?: return emptyList()
    val catchup = catchupIndex ?: return emptyList()
    val keys = programGuideChannelLookupKeys(name)
    return index.entries
        .filter { (key, _) -> keys.any { key == it || key.startsWith("$it ") } }
        .map { it.value }
        .filter { it != streamId && it in catchup }
        .distinct()
}

/**
 * Le programme rattrapable de la chaîne du match : celui, avec archive, qui couvre le plus de la
 * fenêtre demandée ([requested], du début du match à trois heures après).
 */
internal fun sportsResultsMatchCatchupProgram(
    requested: XtreamCatchupProgram,
    programs: List<XtreamCatchupProgram>,
): XtreamCatchupProgram? =
    programs.filter { it.hasArchive }
        .map { it to (minOf(it.endMs, requested.endMs) - maxOf(it.startMs, requested.startMs)) }
        .filter { it.second > 0L }
        .maxByOrNull { it.second }
        ?.first

/**
 * Sur une chaîne de la famille : un programme avec archive, déjà commencé, à moins de six heures du
 * début du match, dont le titre nomme les deux équipes (l'équipe seule quand l'adversaire manque).
 */
internal fun sportsResultsFamilyCatchupProgram(
    homeName: String,
    awayName: String,
    requestedProgram: XtreamCatchupProgram,
    programs: List<XtreamCatchupProgram>,
    nowMs: Long,
): XtreamCatchupProgram? {
    val teams = listOf(homeName, awayName).map(::normalizeGuideKey).filter { it.isNotEmpty() && it != "-" }
    if (teams.isEmpty()) return null
    return programs.firstOrNull { program ->
        val title = " ${normalizeGuideKey(program.title)} "
        program.hasArchive && program.startMs <= nowMs &&
            abs(program.startMs - requestedProgram.startMs) <= 6 * 3_600_000L &&
            teams.all { title.contains(" $it ") }
    }
}

/** Le classement couvre le match quand les deux équipes du match y figurent. */
internal fun sportsResultsStandingsCoversMatch(table: SportsResultsStandingsTable, match: SportsResultsMatch): Boolean {
    val rows = table.rows.map { normalizeGuideKey(it.team) }
    return listOf(match.home.name, match.away.name).map(::normalizeGuideKey).filter { it.isNotEmpty() && it != "-" }
        .let { teams -> teams.isNotEmpty() && teams.all { team -> rows.any { TonightAiProgramMatcher.titlesMatch(team, it) } } }
}

/**
 * Les chaînes du compte que désigne la chaîne indicative d'un match (même nom, ou ce nom suivi d'un
 * numéro, d'une qualité…), une fois chacune, sous son nom le plus complet, avec son rattrapage.
 */
internal fun sportsResultsIndicativeChoices(
    channel: String,
    channelIndex: Map<String, Int>,
    catchupIndex: Map<Int, Int>,
): List<SportsResultsChannelChoice> {
    val keys = programGuideChannelLookupKeys(channel)
    return channelIndex.entries
        .filter { (key, _) -> keys.any { key == it || key.startsWith("$it ") } }
        .groupBy({ it.value }, { it.key })
        .map { (id, names) ->
            val label = names.maxBy { it.length }.split(' ').joinToString(" ") { it.replaceFirstChar(Char::uppercaseChar) }
            SportsResultsChannelChoice(id, label, id in catchupIndex)
        }
        .sortedBy { it.label }
}
