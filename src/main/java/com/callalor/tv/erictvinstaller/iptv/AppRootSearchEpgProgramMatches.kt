package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

private const val EPG_SEARCH_WINDOW_NOW = "now"
private const val EPG_SEARCH_WINDOW_TOMORROW = "tomorrow"
private const val EPG_SEARCH_WINDOW_WEEKEND = "weekend"
private val epgSearchWindowNow = Regex("\\b(?:maintenant|actuellement|en\\s+ce\\s+moment|en\\s+direct)\\b")
private val epgSearchWindowTomorrow = Regex("\\bdemain\\b")
private val epgSearchWindowWeekend = Regex("\\b(?:week\\s*end|weekend|samedi|dimanche)\\b")
private val epgSearchAccentableLetter = Regex("[aceiouy]")
private const val EPG_SEARCH_REPLAY_DAYS = 7
private const val EPG_SEARCH_AHEAD_DAYS = 7
private const val DAY_MS = 86_400_000L

/**
 * Fenêtre de temps demandée par une requête déjà normalisée (« maintenant », « demain »,
 * « ce week-end ») : "now", "tomorrow", "weekend", ou null quand la requête n'en dit rien.
 */
internal fun appRootClassicProgramTimeWindowHint(normalizedQuery: String): String? = when {
    epgSearchWindowNow.containsMatchIn(normalizedQuery) -> EPG_SEARCH_WINDOW_NOW
    epgSearchWindowTomorrow.containsMatchIn(normalizedQuery) -> EPG_SEARCH_WINDOW_TOMORROW
    epgSearchWindowWeekend.containsMatchIn(normalizedQuery) -> EPG_SEARCH_WINDOW_WEEKEND
    else -> null
}

/**
 * Les programmes du guide XMLTV de la playlist dont le titre contient la requête (sans les mots de
 * la fenêtre de temps), chacun avec la chaîne du catalogue qui le diffuse (par son id EPG) : ceux
 * de la semaine passée (le replay) et, sans [replayOnly], ceux de la semaine à venir ; avec, les
 * seuls déjà finis. [timeWindowHint] restreint à « maintenant », « demain » ou « le week-end ». Les
 * chaînes de [catalogSeeds] (les résultats du catalogue) passent en premier à score égal ; titre
 * exact, puis titre qui commence par la requête, puis le reste ; au plus [limit].
 * [classicSearch] distingue la recherche d'un titre tapé (true) de la recherche IA (false) ; les
 * deux cherchent ici de la même façon.
 */
internal suspend fun appRootSearchEpgProgramMatches(
    context: Context,
    dao: IptvDao,
    playlistId: String,
    query: String,
    normalizedQuery: String,
    catalogSeeds: List<StreamEntity>,
    replayOnly: Boolean,
    timeWindowHint: String?,
    limit: Int,
    classicSearch: Boolean,
): List<AppRootAiProgramMatch> {
    if (playlistId.isBlank()) return emptyList()
    val needle = listOf(epgSearchWindowNow, epgSearchWindowTomorrow, epgSearchWindowWeekend)
        .fold(normalizedQuery) { text, pattern -> pattern.replace(text, " ") }
        .trim().replace(Regex("\\s+"), " ")
    if (needle.length < 2) return emptyList()
    val nowMs = System.currentTimeMillis()
    val (fromMs, toMs) = epgSearchWindow(timeWindowHint, replayOnly, nowMs)
    val store = XmlTvEpgStore(context)
    val hits = try {
        if (!store.reloadFromDisk(playlistId)) return emptyList()
        // LIKE compares letters as typed: a letter that may carry an accent matches any one letter,
        // so "meteo" finds "Météo"; the accent-free filter below keeps the real matches.
        store.searchProgramsByTitle(listOf(needle.replace(epgSearchAccentableLetter, "_"), query.trim()), fromMs, toMs, limit * 4)
    } finally {
        store.clear()
    }
    val programs = hits.filter { hit ->
        normalizeForSearch(hit.program.title).contains(needle) && (!replayOnly || hit.program.endMs <= nowMs)
    }
    if (programs.isEmpty()) return emptyList()
    val seedIds = catalogSeeds.filter { it.type == ContentType.LIVE.name }.map { it.id }.toSet()
    val streamsByEpgId = dao.getActiveStreamsByEpgChannelIds(ContentType.LIVE.name, programs.map { it.channelId }.distinct())
        .groupBy { it.epgChannelId.orEmpty() }
    return programs.mapNotNull { hit ->
        val channelStreams = streamsByEpgId[hit.channelId].orEmpty()
        val stream = channelStreams.firstOrNull { it.id in seedIds } ?: channelStreams.firstOrNull() ?: return@mapNotNull null
        val title = normalizeForSearch(hit.program.title).trim()
        val score = when {
            title == needle -> 3
            title.startsWith(needle) -> 2
            else -> 1
        } * 10 + if (stream.id in seedIds) 1 else 0
        AppRootAiProgramMatch(stream, hit.program, score, hit.program.startMs)
    }
        .sortedWith(compareByDescending<AppRootAiProgramMatch> { it.score }.thenBy { it.startMs })
        .take(limit)
}

private fun epgSearchWindow(hint: String?, replayOnly: Boolean, nowMs: Long): Pair<Long, Long> {
    val startOfToday = Calendar.getInstance().apply {
        timeInMillis = nowMs
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    return when (hint) {
        EPG_SEARCH_WINDOW_NOW -> nowMs to nowMs
        EPG_SEARCH_WINDOW_TOMORROW -> {
            val start = (startOfToday.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 1) }.timeInMillis
            start to (startOfToday.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 2) }.timeInMillis - 1
        }
        EPG_SEARCH_WINDOW_WEEKEND -> {
            val saturday = (startOfToday.clone() as Calendar).apply {
                while (get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) add(Calendar.DAY_OF_YEAR, 1)
                if (get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) add(Calendar.DAY_OF_YEAR, -1)
            }
            saturday.timeInMillis to (saturday.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 2) }.timeInMillis - 1
        }
        else -> nowMs - EPG_SEARCH_REPLAY_DAYS * DAY_MS to (if (replayOnly) nowMs else nowMs + EPG_SEARCH_AHEAD_DAYS * DAY_MS)
    }
}

/**
 * La ligne de résultat d'un programme trouvé : REPLAY s'il est fini (seulement sur une chaîne
 * avec rattrapage, sinon aucune ligne), NOW s'il passe (avec sa progression), FUTURE s'il est à
 * venir ; l'horaire en « HH:mm - HH:mm ». La clé réunit la chaîne et le début.
 */
internal fun buildSearchProgramResultUi(stream: StreamEntity, program: EpgProgram, nowMs: Long): SearchProgramResultUi? {
    val bucket = when {
        program.endMs <= nowMs -> if (stream.hasCatchup) SearchProgramBucket.REPLAY else return null
        program.startMs <= nowMs -> SearchProgramBucket.NOW
        else -> SearchProgramBucket.FUTURE
    }
    val clock = SimpleDateFormat("HH:mm", Locale.FRANCE)
    val progress = if (bucket == SearchProgramBucket.NOW && program.endMs > program.startMs) {
        ((nowMs - program.startMs).toFloat() / (program.endMs - program.startMs)).coerceIn(0f, 1f)
    } else null
    return SearchProgramResultUi(
        key = "${stream.id}_${program.startMs}",
        bucket = bucket,
        stream = stream,
        programTitle = program.title,
        programDescription = program.description,
        startMs = program.startMs,
        endMs = program.endMs,
        timeLabel = "${clock.format(Date(program.startMs))} - ${clock.format(Date(program.endMs))}",
        progress = progress,
    )
}
