/*
 * Turns a server document of sports items into a grouped results feed, and filters that feed into
 * per-period snapshots. load reads a disk cache or fetches the document, writes a fresh copy back
 * and passes it to buildFeed. buildFeed enriches each item from the day's broadcasts and groups
 * items into sections keyed by sport and competition. It then derives disciplines, a live count
 * and a change signature from those sections. Between calls, state is shared through the cache
 * file, whose entries expire after a time-to-live or at the end of the Paris day. snapshot narrows
 * an already built feed by status and discipline without any network access.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The period picks a set of allowed statuses. Sections are kept when their discipline matches
 * (null keeps all), their matches are reduced to the allowed statuses, and sections left empty are
 * dropped. Example: UPCOMING with a null discipline keeps only upcoming matches, from every
 * section.
 */
fun SportsResultsFeed.snapshot(
    period: SportsResultsPeriod,
    disciplineId: String?,
): SportsResultsSnapshot {
    val statuses = when (period) {
        SportsResultsPeriod.LIVE -> setOf(SportsResultsStatus.LIVE)
        SportsResultsPeriod.TODAY -> setOf(
            SportsResultsStatus.LIVE,
            SportsResultsStatus.FINISHED,
            SportsResultsStatus.UPCOMING,
        )
        // These two periods map to an empty status set, so they always yield no sections, while
        // the labels and live count are still copied from the feed.
        SportsResultsPeriod.YESTERDAY,
        SportsResultsPeriod.WEEK,
        -> emptySet()
        SportsResultsPeriod.UPCOMING -> setOf(SportsResultsStatus.UPCOMING)
    }
    val sections = if (statuses.isEmpty()) {
        emptyList()
    } else {
        this.sections
            .filter { disciplineId == null || it.disciplineId == disciplineId }
            .map { section ->
                section.copy(matches = section.matches.filter { it.status in statuses })
            }
            .filter { it.matches.isNotEmpty() }
    }
    // liveCount comes from the whole feed, so it counts live matches of every discipline even when
    // a discipline filter is applied.
    return SportsResultsSnapshot(
        dateLabel = dateLabel,
        updatedLabel = updatedLabel,
        liveCount = liveCount,
        sections = sections,
    )
}

/**
 * Modèle « scores en direct » de l’onglet Sport.
 *
 * Construit depuis le document serveur « live » récupéré via
 * `TvSportsFrSnapshotStore.fetchDocument`.
 *
 *  - Cache disque 10 min, limité au même jour (Europe/Paris).
 *  - Enrichissement : les émissions du jour (`TvSportsFrSnapshotStore.loadDay`)
 *    sont jointes par titre d’événement → début, chaîne et image des matchs.
 *  - Score non numérique (`12-8`) : conservé tel quel comme libellé.
 */
object SportsResultsServerStore {

    /**
     * Stored in each cache payload; readCache ignores a file carrying any other value, so changing
     * it discards existing caches.
     */
    private const val CACHE_SCHEMA_VERSION = 1
    /**
     * Ten minutes. readCache rejects older entries on every path, including the network-failure
     * fallback.
     */
    private const val LIVE_TTL_MS = 10 * 60 * 1000L
    /**
     * Only the first 240 items of the document are read; any further items are ignored.
     */
    private const val MAX_LIVE_ITEMS = 240
    /**
     * At most eight disciplines, those with the most kept matches, reach the discipline list.
     */
    private const val MAX_DISCIPLINES = 8
    /**
     * Each section keeps at most 30 matches after sorting; the number cut off is reported as
     * extraCount.
     */
    private const val MAX_MATCHES_PER_SECTION = 30
    /**
     * buildSignature stops once its text passes this length, so later matches no longer affect the
     * signature.
     */
    private const val MAX_SIGNATURE_CHARS = 8_000

    /**
     * Palette indexed by accentFor's hash; its size is the modulus used there.
     */
    private val SPORT_ACCENTS = longArrayOf(
        0xFF4C9BFFL, 0xFFFF8A5CL, 0xFFFFD34DL, 0xFFFF6B5CL,
        0xFFFF4D4FL, 0xFF7BE0A8L, 0xFF9A6BD6L, 0xFF4CC2A8L,
    )

    // Séparateurs équipe domicile / extérieur dans un titre d’événement.
    private val TITLE_SEPARATORS = listOf(" - ", " vs ", " VS ", " / ")

    /**
     * `forceNetwork = false` : réutilise un cache frais si encore du même jour Paris.
     * Retourne `null` si réseau et cache indisponibles.
     */
    suspend fun load(context: Context, forceNetwork: Boolean): SportsResultsFeed? =
        withContext(Dispatchers.IO) {
            // Order of attempts: a fresh cache (skipped when forceNetwork), then the network, then
            // the cache again as a fallback.
            val file = cacheFile(context)
            if (!forceNetwork) {
                readCache(file)?.let { return@withContext buildFeed(context, it.doc, it.createdAtMs) }
            }
            // Taken before the fetch; it becomes both the cache creation time and the feed's
            // "updated" time.
            val now = System.currentTimeMillis()
            val doc = TvSportsFrSnapshotStore.fetchDocument(context, "live", null)
            if (doc != null) {
                // writeCache discards its own failures, so a failed write still lets the feed be
                // built.
                writeCache(file, doc, now)
                buildFeed(context, doc, now)
            } else {
                // The fallback passes through the same readCache checks, so an entry past the TTL
                // or from a previous Paris day is not used, and the result is null.
                readCache(file)?.let { buildFeed(context, it.doc, it.createdAtMs) }
            }
        }

    /**
     * Keeps the original fetch time, so a feed rebuilt from cache shows when the data was fetched,
     * not when the file was read.
     */
    internal class CachedDoc(val doc: JSONObject, val createdAtMs: Long)

    /**
     * Single pass over the items: each one is enriched, classified, split into teams and scores,
     * and appended to the builder for its sport/competition key. The builders are then turned into
     * sorted, capped sections, from which the disciplines, live count and signature are derived.
     */
    private suspend fun buildFeed(context: Context, doc: JSONObject, updatedAtMs: Long): SportsResultsFeed {
        val items = doc.optJSONArray("items")
        // Émissions du jour chargées seulement s’il y a des items à enrichir.
        val programs = if ((items?.length() ?: 0) > 0) {
            // Any failure while loading broadcasts leaves programs null, so items are built
            // without enrichment. Cancellation is rethrown so the coroutine still stops.
            try {
                TvSportsFrSnapshotStore.loadDay(context, 0)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                null
            }
        } else {
            null
        }
        /**
         * For a given normalized title the first broadcast wins; later broadcasts with the same
         * key are not stored.
         */
        val programsByTitle = HashMap<String, TvSportsFrSnapshotStore.SportBroadcast>()
        val programsBySport = HashMap<String, MutableList<TvSportsFrSnapshotStore.SportBroadcast>>()
        programs?.broadcasts?.forEach { broadcast ->
            val key = normalizeGuideKey(broadcast.title)
            if (key.isNotEmpty() && !programsByTitle.containsKey(key)) programsByTitle[key] = broadcast
            // A broadcast's sport key is its slug, or else its normalized sport label; items look
            // these keys up with their sportSub.
            val sportKey = broadcast.sportSlug.ifEmpty { normalizeGuideKey(broadcast.sportLabel) }
            programsBySport.getOrPut(sportKey) { mutableListOf() }.add(broadcast)
        }
        /**
         * A null items array gives a count of zero and no iterations.
         */
        val count = minOf(items?.length() ?: 0, MAX_LIVE_ITEMS)
        val builders = LinkedHashMap<String, SectionBuilder>()
        val seenIds = HashSet<String>()
        for (i in 0 until count) {
            // Entries that are not objects, and items whose trimmed title is empty, are skipped.
            val item = items?.optJSONObject(i) ?: continue
            val title = item.optString("t").trim().take(90)
            if (title.isEmpty()) continue
            val sport = item.optString("s").trim().take(25)
            val competition = item.optString("p").trim().take(45)
            // Discipline slug comes from the item's own value, else the normalized sport name with
            // spaces turned into dashes, else a fixed fallback, so it is never empty.
            val sportSub = item.optString("sg").trim()
                .ifEmpty { normalizeGuideKey(sport).replace(' ', '-') }.ifEmpty { "autres" }
            // compSub has no fallback and may be empty; the section key then simply ends after the
            // slash.
            val compSub = item.optString("cg").trim()
                .ifEmpty { normalizeGuideKey(competition).replace(' ', '-') }

            // Enrichissement par émission (début, chaîne, image).
            val titleKey = normalizeGuideKey(title)
            // An exact normalized-title lookup comes first. Otherwise the first broadcast of the
            // same sport whose title the matcher accepts is used.
            val program = programsByTitle[titleKey]
                ?: programsBySport[sportSub]?.firstOrNull { TonightAiProgramMatcher.titlesMatch(titleKey, normalizeGuideKey(it.title)) }

            val liveFlag = item.optInt("lv", 0) == 1
            val scoreRaw = item.optString("sc").trim().take(48)
            val liveMin = item.optString("mn").trim().take(10)
            // Status precedence: the live flag, then a finished flag or any non-empty score, else
            // upcoming. Example: lv=0, pa=0, sc="2-1" gives FINISHED.
            val status = when {
                liveFlag -> SportsResultsStatus.LIVE
                item.optInt("pa", 0) == 1 || scoreRaw.isNotEmpty() -> SportsResultsStatus.FINISHED
                else -> SportsResultsStatus.UPCOMING
            }
            // Minute of day comes from the item when it lies in 0..1439, else from the broadcast's
            // start, else -1, which clockLabel renders as an empty string.
            val startMinutes = item.optInt("m", -1).takeIf { it in 0..1439 }
                ?: program?.startMinutes ?: -1
            // Heure exacte (epoch ms) quand fournie.
            val startMs = item.optLong("ts", 0L).takeIf { it > 0L }
            // Clock text precedence: the live minute, then a fixed in-progress text, then the
            // exact timestamp, then the minute of day. Example: not live, no ts, m=1300 gives
            // 21:40.
            val clockLabel = when {
                liveFlag && liveMin.isNotEmpty() -> liveMin
                liveFlag -> "en cours"
                startMs != null -> clockLabelFromMs(startMs)
                else -> clockLabel(startMinutes)
            }

            // Équipes : `pt` (réel) prioritaire, fallback séparateur du titre.
            val teams = ArrayList<String>(2)
            // Up to two names are read from the team array; blank entries are skipped, so fewer
            // than two may be collected.
            item.optJSONArray("pt")?.let { pt ->
                val n = minOf(pt.length(), 2)
                for (j in 0 until n) {
                    val name = pt.optString(j).trim()
                    if (name.isNotEmpty()) teams.add(name)
                }
            }
            // With fewer than two names, the partial list is discarded and both sides come from
            // splitting the title.
            if (teams.size < 2) {
                val split = splitTitle(title)
                teams.clear()
                teams.add(split.first)
                teams.add(split.second)
            }
            // When the score parses as comma-separated sets, the per-side scores are left blank so
            // that only the set columns carry values. Otherwise the score is split on its first
            // dash.
            val setScores = splitSets(scoreRaw)
            val scoreParts = if (setScores != null) "" to "" else splitScore(scoreRaw)
            // For upcoming matches, team() drops the score, the score label and the set scores.
            val hidesScores = status == SportsResultsStatus.UPCOMING

            // Without an id, one is built from the sport, the competition and the normalized
            // title.
            val id = item.optString("id").trim().take(80).ifEmpty { "$sportSub/${compSub}_$titleKey" }
            // Identifiant déjà vu : suffixé par l’index de l’item.
            val dedupId = if (!seenIds.add(id)) "${id}_$i".also { seenIds.add(it) } else id

            // Section metadata (names, slug, accent) is fixed by the first item seen for each
            // sport/competition key.
            val section = builders.getOrPut("$sportSub/$compSub") {
                SectionBuilder(
                    id = "sg_$sportSub/$compSub",
                    disciplineId = sportSub,
                    sportName = sport.ifEmpty { "Sport" },
                    competition = competition.ifEmpty { sport.ifEmpty { "Autres matchs" } },
                    competitionSlug = item.optString("cg").trim(),
                    accentArgb = accentFor(sportSub),
                )
            }
            // channelName is always empty here; the channel goes into indicativeChannel, which
            // falls back to the broadcast's channel. A missing away name becomes an empty string,
            // which team() shows as a dash.
            section.matches.add(
                SportsResultsMatch(
                    id = dedupId,
                    status = status,
                    statusLabel = statusLabel(status),
                    clockLabel = clockLabel,
                    channelName = "",
                    indicativeChannel = item.optString("c").trim().take(40).ifEmpty { program?.channelName ?: "" },
                    home = team(teams.getOrElse(0) { title }, scoreParts.first, hidesScores,
                        badgeUrl(item.optString("bh")), setScores?.first ?: emptyList()),
                    away = team(teams.getOrElse(1) { "" }, scoreParts.second, hidesScores,
                        badgeUrl(item.optString("ba")), setScores?.second ?: emptyList()),
                    title = title,
                    startMs = startMs,
                    // Image : URL directe, sinon repli sur l’émission.
                    imageUrl = item.optString("im").trim()
                        .ifEmpty { item.optString("ib").trim().ifEmpty { item.optString("vp").trim() } }
                        .ifEmpty { program?.imageUrl ?: "" },
                    videoUrl = resumeUrl(item.optString("vd")),
                    pushId = item.optString("ci").trim().take(40),
                ),
            )
        }
        /**
         * Matches are sorted live, then upcoming, then finished, then by clock text compared as
         * strings, then by home name. Sorting happens before the 30-match cut, so the kept matches
         * are the first in that order.
         */
        val sections = builders.values
            .filter { it.matches.isNotEmpty() }
            .map { b ->
                SportsResultsSection(
                    id = b.id, disciplineId = b.disciplineId, sportName = b.sportName,
                    competition = b.competition, accentArgb = b.accentArgb,
                    matches = b.matches.sortedWith(compareBy({ statusRank(it.status) }, { it.clockLabel }, { it.home.name }))
                        .take(MAX_MATCHES_PER_SECTION),
                    extraCount = (b.matches.size - MAX_MATCHES_PER_SECTION).coerceAtLeast(0),
                    competitionSlug = b.competitionSlug,
                )
            }
            // Section « avec du direct » en tête, puis discipline, compétition.
            .sortedWith(compareBy({ if (it.matches.any { m -> m.status == SportsResultsStatus.LIVE }) 0 else 1 }, { it.sportName }, { it.competition }))
        /**
         * Disciplines are ranked by total kept matches, capped at eight, then re-sorted by label.
         * Label and colour come from the first section of each group.
         */
        val disciplines = sections.groupBy { it.disciplineId }
            .entries
            .sortedByDescending { it.value.sumOf { s -> s.matches.size } }
            .take(MAX_DISCIPLINES)
            .map { (id, secs) -> SportsResultsDiscipline(id = id, label = secs.first().sportName, colorArgb = secs.first().accentArgb) }
            .sortedBy { it.label }

        /**
         * liveCount only counts matches that survived the per-section cap.
         */
        return SportsResultsFeed(
            dateLabel = todayLabel(),
            updatedLabel = updatedLabel(updatedAtMs),
            liveCount = sections.sumOf { s -> s.matches.count { it.status == SportsResultsStatus.LIVE } },
            disciplines = disciplines,
            sections = sections,
            signature = buildSignature(doc.optString("date"), sections),
        )
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private fun buildSignature(dateKey: String, sections: List<SportsResultsSection>): String {
        // Encodes the shown fields of every kept match so that two feeds can be compared as
        // strings. A null score is written as -1, and URLs are encoded only as present or absent.
        val sb = StringBuilder(512)
        sb.append(dateKey)
        for (section in sections) {
            sb.append('|').append(section.id)
            for (match in section.matches) {
                sb.append('#').append(match.id)
                    .append(':').append(match.status.name)
                    .append(':').append(match.clockLabel)
                    .append(':').append(match.home.score ?: -1).append('-').append(match.away.score ?: -1)
                    .append(':').append(match.home.scoreLabel ?: "").append('-').append(match.away.scoreLabel ?: "")
                    .append(':').append(match.startMs ?: 0L)
                    // Image / badges : signature par PRÉSENCE seulement.
                    .append(':').append(if (match.imageUrl.isEmpty()) '0' else '1')
                    .append(if (match.home.badgeUrl.isEmpty()) '0' else '1')
                    .append(if (match.away.badgeUrl.isEmpty()) '0' else '1')
                    // Sets : scores concaténés par équipe.
                    .append(':').append(match.home.setScores.joinToString("")).append('-')
                    .append(match.away.setScores.joinToString(""))
                    // Vidéo (présence seulement) + chaîne indicative.
                    .append(if (match.videoUrl.isNotEmpty()) '1' else '0')
                    .append(':').append(match.indicativeChannel)
                // Returns as soon as the limit is passed, so the result can exceed
                // MAX_SIGNATURE_CHARS by up to one match entry.
                if (sb.length > MAX_SIGNATURE_CHARS) return sb.toString()
            }
        }
        return sb.toString()
    }

    fun todayLabel(): String =
        runCatching {
            // Weekday and date in French, in the device time zone, with the first letter
            // capitalized; any formatting failure yields an empty label.
            SimpleDateFormat("EEEE d MMMM", Locale.FRANCE).format(Date())
                .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.FRANCE) else it.toString() }
        }.getOrDefault("")

    /**
     * Hour and minute of the fetch time, in the device time zone.
     */
    private fun updatedLabel(updatedAtMs: Long): String =
        runCatching { "scores à " + SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date(updatedAtMs)) }.getOrDefault("")

    private fun statusLabel(status: SportsResultsStatus): String = when (status) {
        SportsResultsStatus.LIVE -> "En direct"
        SportsResultsStatus.FINISHED -> "Terminé"
        SportsResultsStatus.UPCOMING -> "À venir"
    }

    /**
     * Sort rank used by buildFeed: live first, then upcoming, then finished.
     */
    private fun statusRank(status: SportsResultsStatus): Int = when (status) {
        SportsResultsStatus.LIVE -> 0
        SportsResultsStatus.UPCOMING -> 1
        SportsResultsStatus.FINISHED -> 2
    }

    internal fun clockLabel(startMinutes: Int): String {
        // Out-of-range minutes give an empty label; otherwise the result is zero-padded HH:mm.
        // Example: 545 gives 09:05.
        if (startMinutes !in 0..1439) return ""
        val h = startMinutes / 60
        val m = startMinutes % 60
        return "${if (h < 10) "0$h" else "$h"}:${if (m < 10) "0$m" else "$m"}"
    }

    /** Heure epoch (ms) → « 21:40 » en FUSEAU SYSTÈME. */
    internal fun clockLabelFromMs(startMs: Long): String =
        runCatching {
            // Uses the device time zone, whereas the cache's same-day check uses Paris time.
            SimpleDateFormat("HH:mm", Locale.FRANCE).apply {
                timeZone = TimeZone.getDefault()
            }.format(Date(startMs))
        }.getOrDefault("")

    internal fun splitTitle(title: String): Pair<String, String> {
        // Separators are tried in list order, and the first one found with text on both sides
        // wins. Example: "A - B vs C" splits into "A" and "B vs C".
        for (separator in TITLE_SEPARATORS) {
            val idx = title.indexOf(separator)
            if (idx > 0 && idx + separator.length < title.length) {
                return title.substring(0, idx).trim() to title.substring(idx + separator.length).trim()
            }
        }
        // With no usable separator, the whole title becomes the home side and the away side is
        // empty.
        return title.trim() to ""
    }

    internal fun splitScore(score: String): Pair<String, String> {
        if (score.isEmpty()) return "" to ""
        // Splits on the first dash only, so "3-2-1" gives "3" and "2-1". A leading or trailing
        // dash keeps the whole score on the home side.
        val dash = score.indexOf('-')
        return if (dash > 0 && dash + 1 < score.length) {
            score.substring(0, dash).trim() to score.substring(dash + 1).trim()
        } else {
            score to ""
        }
    }

    // « 6-3, 2-6, 7-5 (fin) » → parts gauche/droite par set. Scores de set très simples
    // attendus : toute structure inhabituelle (format `10:6`, sets non numériques…)
    // → null, pas de parsing avancé.
    private val SET_SEGMENT = Regex("""^(\d+)\s*-\s*(\d+)$""")
    /**
     * Requires a comma. Each segment, with any parenthesized tail removed, must be
     * digits-dash-digits, or the result is null. Example: "6-4, 3-6" gives [6, 3] and [4, 6].
     */
    internal fun splitSets(rawScore: String): Pair<List<String>, List<String>>? {
        if (!rawScore.contains(',')) return null
        val home = ArrayList<String>(5)
        val away = ArrayList<String>(5)
        for (segment in rawScore.split(',')) {
            val core = segment.substringBefore('(').trim()
            val m = SET_SEGMENT.find(core) ?: return null
            home.add(m.groupValues[1])
            away.add(m.groupValues[2])
        }
        // More than seven sets is rejected.
        if (home.isEmpty() || home.size > 7) return null
        return home to away
    }

    internal fun team(
        name: String,
        rawScore: String,
        upcoming: Boolean,
        badgeUrl: String = "",
        setScores: List<String> = emptyList(),
    ): SportsResultsTeam {
        // The name is cut to 28 characters, and the colour hashes its normalized form.
        val display = name.trim().take(28)
        // A numeric score is set only when the whole raw text parses as an integer. Example: "3"
        // gives score 3 and no label, while "1 (4)" gives no score and the label "1 (4)", capped
        // at six characters.
        val n = rawScore.toIntOrNull()
        return SportsResultsTeam(
            name = display.ifEmpty { "-" },
            colorArgb = accentFor(normalizeGuideKey(display)),
            score = if (upcoming) null else n,
            // Score non numérique (`12-8` d’un sport à sets) : affiché tel quel.
            scoreLabel = if (upcoming || n != null || rawScore.isEmpty()) null else rawScore.take(6),
            badgeUrl = badgeUrl,
            setScores = if (upcoming) emptyList() else setScores,
        )
    }

    /** Badge livescore : UNIQUEMENT l’hôte attendu (jamais de contenu hôte arbitraire). */
    internal fun badgeUrl(raw: String?): String {
        // Accepts only a fixed https prefix with at most 120 characters; anything else, including
        // null, becomes empty.
        val url = raw?.trim().orEmpty()
        return if (url.startsWith("https://lsm-static-prod.livescore.com/") && url.length <= 120) url else ""
    }

    /** Replay Scoreplay : CDN `cdn.scoreplay.io` ou bucket S3 `scoreplay-*.amazonaws.com`. */
    internal fun resumeUrl(raw: String?): String {
        // Accepted forms are the fixed CDN prefix, or an https URL starting with the fixed bucket
        // prefix and containing the storage domain. Longer than 300 characters, or anything else,
        // gives an empty string.
        val url = raw?.trim().orEmpty()
        val ok = url.startsWith("https://cdn.scoreplay.io/") ||
            ((url.startsWith("https://scoreplay-") && url.contains(".amazonaws.com/")))
        return if (ok && url.length <= 300) url else ""
    }

    /**
     * Base-31 string hash, wrapping on Int overflow, so the same slug always gets the same accent.
     * The double modulo maps negative hashes to a valid index, and an empty slug uses the first
     * entry.
     */
    internal fun accentFor(slug: String): Long {
        if (slug.isEmpty()) return SPORT_ACCENTS[0]
        var hash = 0
        for (c in slug) hash = hash * 31 + c.code
        val idx = ((hash % SPORT_ACCENTS.size) + SPORT_ACCENTS.size) % SPORT_ACCENTS.size
        return SPORT_ACCENTS[idx]
    }

    /**
     * Mutable accumulator for one sport/competition key. Its metadata is fixed at creation, and
     * matches collects items in document order until buildFeed sorts and caps them.
     */
    private class SectionBuilder(
        val id: String,
        val disciplineId: String,
        val sportName: String,
        val competition: String,
        val competitionSlug: String,
        val accentArgb: Long,
    ) {
        val matches = ArrayList<SportsResultsMatch>()
    }

    // ── Cache ───────────────────────────────────────────────────────────────

    private fun cacheFile(context: Context): File =
        File(File(context.filesDir, "program_guide_cache"), "sports_results_live.json").apply { parentFile?.mkdirs() }

    /**
     * Yields null unless the file is non-empty and at most 256 KiB, parses as JSON, carries the
     * current schema version, is within the TTL and was created the same Paris day. Any exception
     * also yields null, and a missing createdAtMs reads as 0, which is stale.
     */
    private fun readCache(file: File): CachedDoc? = runCatching {
        if (!file.exists() || file.length() <= 0L || file.length() > 256L * 1024L) return null
        val payload = JSONObject(file.readText(Charsets.UTF_8))
        if (payload.optInt("schemaVersion", 0) != CACHE_SCHEMA_VERSION) return null
        val createdAt = payload.optLong("createdAtMs", 0L)
        if (System.currentTimeMillis() - createdAt > LIVE_TTL_MS) return null
        if (!isSameParisDay(createdAt)) return null
        val doc = payload.optJSONObject("doc") ?: return null
        CachedDoc(doc = doc, createdAtMs = createdAt)
    }.getOrNull()

    /**
     * Wraps the document with the schema version and fetch time; any failure is discarded by
     * runCatching.
     */
    private fun writeCache(file: File, doc: JSONObject, createdAtMs: Long) {
        runCatching {
            file.writeText(
                JSONObject().apply {
                    put("schemaVersion", CACHE_SCHEMA_VERSION)
                    put("createdAtMs", createdAtMs)
                    put("doc", doc)
                }.toString(),
                Charsets.UTF_8,
            )
        }
    }

    /**
     * Compares year and day-of-year in Paris time, so an entry written at 23:55 is rejected after
     * midnight even within the ten-minute TTL.
     */
    private fun isSameParisDay(thenMs: Long): Boolean {
        val tz = TimeZone.getTimeZone("Europe/Paris")
        val then = Calendar.getInstance(tz).apply { timeInMillis = thenMs }
        val now = Calendar.getInstance(tz)
        return then.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
            then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
    }
}
