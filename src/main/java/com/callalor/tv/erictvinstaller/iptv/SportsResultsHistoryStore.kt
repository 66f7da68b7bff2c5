/*
 * Loads finished sports results for the last few Paris calendar days and groups them into sections
 * by sport and competition. Each day's document comes from a per-day JSON cache file, or, when the
 * network is allowed and no sports video is playing, from TvSportsFrSnapshotStore.fetchDocument.
 * The load function walks backwards from yesterday, pruning stale cache files first, and
 * buildDaySections turns each document into sections. One set of match ids is shared across all
 * days in a call. Only yesterday's results are joined with that day's EPG grid to fill in missing
 * channel names.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object SportsResultsHistoryStore {
    /**
     * readCache treats a wrapper with any other schemaVersion as a miss, so changing this value
     * makes every existing cache file unusable.
     */
    private const val CACHE_SCHEMA_VERSION = 1
    /**
     * pruneOldCaches deletes every file starting with "sports_results_history_" whose name is not
     * this prefix plus one of the last MAX_DAYS date keys, so files written under other prefixes
     * are removed.
     */
    private const val CACHE_PREFIX = "sports_results_history_v6_"
    private const val MAX_DAYS = 7
    private const val MAX_HISTORY_ITEMS = 240
    private const val MAX_MATCHES_PER_SECTION = 30
    /**
     * Yesterday's document expires after six hours while older days keep theirs for seven days;
     * yesterday gets the short TTL because its results may still change.
     */
    private const val RECENT_TTL_MS = 6 * 60 * 60 * 1000L
    private const val FINAL_TTL_MS = 7 * 24 * 60 * 60 * 1000L
    /** Tolérance horaire pour croiser résultats FR ↔ grille EPG. */
    private const val DAY_GRID_TOLERANCE_MINUTES = 20

    /**
     * The requested day count is clamped to 1..MAX_DAYS, so 10 becomes 7 and 0 becomes 1.
     * daysWithDocument counts only the days that got a document, from either the cache or the
     * network.
     */
    suspend fun load(
        context: Context,
        days: Int,
        allowNetwork: Boolean,
    ): SportsResultsHistorySnapshot = withContext(Dispatchers.IO) {
        val dayCount = days.coerceIn(1, MAX_DAYS)
        pruneOldCaches(context)
        val sections = mutableListOf<SportsResultsSection>()
        var usedDays = 0
        val seen = HashSet<String>()

        // Offset 1 is yesterday, so today is never loaded here.
        for (offset in 1..dayCount) {
            val day = parisDateKey(-offset)
            val cacheFile = cacheFile(context, day)
            val ttl = if (offset == 1) RECENT_TTL_MS else FINAL_TTL_MS
            // A null result means the file is missing, empty, larger than 256 KiB, unparsable, of
            // another schema or older than the TTL.
            var doc = readCache(cacheFile, ttl)
            if (doc == null && allowNetwork && !isSportsVideoPlaybackActive()) {
                val fetched = TvSportsFrSnapshotStore.fetchDocument(context, "history", day)
                // A fetched document is used and cached only if it has an "items" array; otherwise
                // the day stays without a document and is not counted.
                if (fetched != null && fetched.optJSONArray("items") != null) {
                    doc = fetched
                    writeCache(cacheFile, doc)
                }
            }
            if (doc != null) {
                usedDays++
                // Seul hier est croisé avec la grille EPG (chaînes manquantes), et hors lecture vidéo.
                val grid = if (offset == 1 && historyDocNeedsGrid(doc) &&
                    allowNetwork && !isSportsVideoPlaybackActive()
                ) {
                    // Grid failures become null so the results still show, just without the extra
                    // channels; CancellationException is rethrown so coroutine cancellation still
                    // propagates.
                    try {
                        TvSportsFrSnapshotStore.loadDay(context, -1)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        null
                    }
                } else null
                sections.addAll(
                    buildDaySections(
                        dateKey = day,
                        daySuffix = if (dayCount > 1) daySuffixLabel(-offset) else "",
                        doc = doc,
                        grid = grid,
                        usedIds = seen,
                    ),
                )
            }
        }

        // With a single day, the label is the capitalized French full day name and date; with more
        // days it reads like "7 derniers jours".
        val scopeLabel = when {
            dayCount == 1 -> capitalizeFr(dayFullLabel(-1))
            else -> "${dayCount} derniers jours"
        }
        SportsResultsHistorySnapshot(
            dateLabel = scopeLabel,
            sections = sections,
            daysRequested = dayCount,
            daysWithDocument = usedDays,
        )
    }

    /**
     * Reads at most MAX_HISTORY_ITEMS items. It skips items with a blank title and items that have
     * neither pa == 1 nor a non-empty sc. Sections are keyed "sportSlug/competitionSlug" in
     * first-seen order, and usedIds is updated with every match id it produces.
     */
    private fun buildDaySections(
        dateKey: String,
        daySuffix: String,
        doc: JSONObject,
        grid: TvSportsFrSnapshotStore.SportDaySnapshot?,
        usedIds: HashSet<String>,
    ): List<SportsResultsSection> {
        val items = doc.optJSONArray("items") ?: return emptyList()
        val sectionMap = linkedMapOf<String, SectionBuilder>()
        val max = minOf(items.length(), MAX_HISTORY_ITEMS)
        for (i in 0 until max) {
            val item = items.optJSONObject(i) ?: continue
            val title = item.optString("t").trim().take(90)
            if (title.isEmpty()) continue
            val scoreRaw = item.optString("sc").trim().take(48)
            val hasScore = item.optInt("pa", 0) == 1 || scoreRaw.isNotEmpty()
            if (!hasScore) continue

            val sportName = item.optString("s").trim().take(25)
            // A missing sg slug is derived from the normalized sport name with spaces turned into
            // hyphens, and becomes "autres" if still empty. The competition slug has no such
            // default, so keys like "football/" are possible.
            val sportSlug = item.optString("sg").trim().ifEmpty {
                normalizeGuideKey(sportName).replace(' ', '-')
            }.ifEmpty { "autres" }
            val competition = item.optString("p").trim().take(45)
            val competitionSlug = item.optString("cg").trim().ifEmpty {
                normalizeGuideKey(competition).replace(' ', '-')
            }
            val titleKey = normalizeGuideKey(title)
            val startMs = item.optLong("ts", 0L).takeIf { it > 0L }
            // Chaîne fournie par le document ; à défaut, croisement avec la grille EPG du même jour.
            val channelFromDoc = item.optString("c").trim().take(40)
            // The document's own channel wins; the grid is searched only when c is blank.
            val resolvedChannel = channelFromDoc.ifEmpty {
                gridChannelFor(grid, titleKey, sportSlug, competitionSlug, startMs)
            }

            val ptArray = item.optJSONArray("pt")
            val teamNames = mutableListOf<String>()
            if (ptArray != null) {
                for (ti in 0 until minOf(ptArray.length(), 2)) {
                    val name = ptArray.optString(ti).trim()
                    if (name.isNotEmpty()) teamNames += name
                }
            }
            // With fewer than two names in pt, both teams come from splitting the title, and a
            // single pt name is discarded.
            if (teamNames.size < 2) {
                val fallback = SportsResultsServerStore.splitTitle(title)
                teamNames.clear()
                teamNames += fallback.first
                teamNames += fallback.second
            }

            val setPairs = SportsResultsServerStore.splitSets(scoreRaw)
            // When the score parses as sets, the per-team set lists carry it and the plain scores
            // stay blank; otherwise splitScore gives the home and away values.
            val (scoreHome, scoreAway) = if (setPairs != null) "" to "" else SportsResultsServerStore.splitScore(scoreRaw)
            val sectionKey = "$sportSlug/$competitionSlug"
            val rawId = item.optString("id").trim().take(80)
            // The base id is the raw id, or the section key plus the title key, followed by "_"
            // and the date key. If usedIds already holds it, the item index is appended, so a
            // duplicate at index 4 becomes "<id>_4".
            val matchId = buildString {
                append(if (rawId.isNotEmpty()) rawId else "${sectionKey}_$titleKey")
                append('_').append(dateKey)
            }.let { id ->
                if (usedIds.add(id)) id else "${id}_$i".also { usedIds.add(it) }
            }

            // The first item seen for a key fixes the section's display fields. When more than one
            // day is requested, the competition label gets " · " and the short day label appended.
            // competitionSlug stores the raw cg value, which may be empty even though the key used
            // the derived slug.
            val builder = sectionMap.getOrPut(sectionKey) {
                SectionBuilder(
                    id = "sg_${dateKey}_$sectionKey",
                    disciplineId = sportSlug,
                    sportName = sportName.ifEmpty { "Sport" },
                    competition = competition.ifEmpty { sportName.ifEmpty { "Autres matchs" } }.let { base ->
                        if (daySuffix.isNotEmpty()) "$base · $daySuffix" else base
                    },
                    competitionSlug = item.optString("cg").trim(),
                    accentArgb = SportsResultsServerStore.accentFor(sportSlug),
                )
            }

            builder.matches += SportsResultsMatch(
                id = matchId,
                status = SportsResultsStatus.FINISHED,
                statusLabel = "Terminé",
                clockLabel = startMs?.let(SportsResultsServerStore::clockLabelFromMs).orEmpty(),
                channelName = resolvedChannel,
                home = SportsResultsServerStore.team(
                    name = teamNames.getOrElse(0) { title },
                    rawScore = scoreHome,
                    upcoming = false,
                    badgeUrl = SportsResultsServerStore.badgeUrl(item.optString("bh")),
                    setScores = setPairs?.first.orEmpty(),
                ),
                away = SportsResultsServerStore.team(
                    name = teamNames.getOrElse(1) { "" },
                    rawScore = scoreAway,
                    upcoming = false,
                    badgeUrl = SportsResultsServerStore.badgeUrl(item.optString("ba")),
                    setScores = setPairs?.second.orEmpty(),
                ),
                title = title,
                startMs = startMs,
                imageUrl = item.optString("vp").trim(),
                videoUrl = SportsResultsServerStore.resumeUrl(item.optString("vd")),
                pushId = item.optString("ci").trim().take(40),
            )
        }

        // Within a section, matches are sorted by start time, with unknown times last, then by
        // clock label, then by home name. The first 30 are kept, so 35 matches give 30 shown and
        // an extraCount of 5. Sections are then ordered by sport name and competition label.
        return sectionMap.values
            .filter { it.matches.isNotEmpty() }
            .map { builder ->
                val sorted = builder.matches
                    .sortedWith(
                        compareBy<SportsResultsMatch> { it.startMs ?: Long.MAX_VALUE }
                            .thenBy { it.clockLabel }
                            .thenBy { it.home.name },
                    )
                SportsResultsSection(
                    id = builder.id,
                    disciplineId = builder.disciplineId,
                    sportName = builder.sportName,
                    competition = builder.competition,
                    accentArgb = builder.accentArgb,
                    matches = sorted.take(MAX_MATCHES_PER_SECTION),
                    extraCount = (builder.matches.size - MAX_MATCHES_PER_SECTION).coerceAtLeast(0),
                    competitionSlug = builder.competitionSlug,
                )
            }
            .sortedWith(compareBy<SportsResultsSection> { it.sportName }.thenBy { it.competition })
    }

    private fun parisTimeZone(): TimeZone = TimeZone.getTimeZone("Europe/Paris")

    /**
     * Adding DAY_OF_YEAR on a Paris-zoned calendar crosses month and year boundaries and keeps the
     * wall-clock time across DST changes.
     */
    private fun parisCalendar(dayOffset: Int): Calendar {
        val cal = Calendar.getInstance(parisTimeZone())
        // Jour calendaire de Paris, pas 86 400 s glissantes.
        cal.add(Calendar.DAY_OF_YEAR, dayOffset)
        return cal
    }

    /**
     * A new non-lenient formatter is built on each call. Locale.US keeps the digits ASCII, which
     * matters because this key is used in cache file names, match ids and section ids.
     */
    internal fun parisDateKey(dayOffset: Int): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = parisTimeZone()
            isLenient = false
        }.format(Date(parisCalendar(dayOffset).timeInMillis))

    /** Jointure à la volée : trouve la chaîne de la grille contenant le même match (titre ± heure). */
    private fun gridChannelFor(
        grid: TvSportsFrSnapshotStore.SportDaySnapshot?,
        titleKey: String,
        sportSlug: String,
        competitionSlug: String,
        startMs: Long?,
    ): String {
        // Returns "" when there is no grid, the title key is blank or no broadcast qualifies.
        val broadcasts = grid?.broadcasts ?: return ""
        if (titleKey.isEmpty()) return ""
        val fromMinutes = startMs?.let(::parisMinutesOfDay)
        // The first qualifying broadcast in grid order wins. It must share a non-empty competition
        // or sport slug and match the title through titlesMatch. When the start time is known, it
        // must also start within 20 minutes of it, comparing minutes since Paris midnight.
        return broadcasts.firstOrNull { b ->
            val sameComp = competitionSlug.isNotEmpty() && b.competitionSlug == competitionSlug
            val sameSport = sportSlug.isNotEmpty() && b.sportSlug == sportSlug
            if (!sameComp && !sameSport) return@firstOrNull false
            if (!TonightAiProgramMatcher.titlesMatch(titleKey, normalizeGuideKey(b.title))) return@firstOrNull false
            if (fromMinutes != null &&
                abs(b.startMinutes - fromMinutes) > DAY_GRID_TOLERANCE_MINUTES
            ) return@firstOrNull false
            true
        }?.channelName.orEmpty()
    }

    /** Vrai si des résultats FR manquent la chaîne (besoin du croisement grille). */
    private fun historyDocNeedsGrid(doc: JSONObject): Boolean {
        // Stops at the first of the first MAX_HISTORY_ITEMS items with a blank c, the same cap
        // that buildDaySections uses.
        val items = doc.optJSONArray("items") ?: return false
        for (i in 0 until minOf(items.length(), MAX_HISTORY_ITEMS)) {
            val item = items.optJSONObject(i) ?: continue
            if (item.optString("c").trim().isEmpty()) return true
        }
        return false
    }

    /**
     * Minutes since midnight in Paris, for example 21:05 gives 21 * 60 + 5 = 1265.
     */
    private fun parisMinutesOfDay(ms: Long): Int {
        val cal = Calendar.getInstance(parisTimeZone())
        cal.timeInMillis = ms
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
    }

    /**
     * French day names come out in lower case, hence the capitalizeFr call in load; any formatting
     * failure yields "".
     */
    private fun dayFullLabel(dayOffset: Int): String =
        runCatching {
            SimpleDateFormat("EEEE d MMMM", Locale.FRANCE).apply { timeZone = parisTimeZone() }
                .format(Date(parisCalendar(dayOffset).timeInMillis))
        }.getOrDefault("")

    /**
     * Short form used as the per-day suffix on competition labels when several days are shown; it
     * falls back to "".
     */
    private fun daySuffixLabel(dayOffset: Int): String =
        runCatching {
            SimpleDateFormat("EEE d MMM", Locale.FRANCE).apply { timeZone = parisTimeZone() }
                .format(Date(parisCalendar(dayOffset).timeInMillis))
        }.getOrDefault("")

    /**
     * Only the first character changes, and only if it is lower case.
     */
    private fun capitalizeFr(raw: String): String =
        raw.replaceFirstChar { ch ->
            if (ch.isLowerCase()) ch.titlecase(Locale.FRANCE) else ch.toString()
        }

    /**
     * mkdirs runs on every call, so the directory exists before any read, write or listing.
     */
    private fun cacheDir(context: Context): File =
        File(context.filesDir, "program_guide_cache").apply { mkdirs() }

    private fun cacheFile(context: Context, dateKey: String): File =
        File(cacheDir(context), "$CACHE_PREFIX$dateKey.json")

    private fun readCache(file: File, ttlMs: Long): JSONObject? =
        runCatching {
            // Size limits are checked before reading the text. A missing createdAtMs defaults to 0
            // and therefore always counts as expired, and any exception yields null.
            if (!file.exists() || file.length() <= 0L || file.length() > 256 * 1024) return null
            val wrapper = JSONObject(file.readText(Charsets.UTF_8))
            if (wrapper.optInt("schemaVersion", 0) != CACHE_SCHEMA_VERSION) return null
            val createdAtMs = wrapper.optLong("createdAtMs", 0L)
            if (System.currentTimeMillis() - createdAtMs > ttlMs) return null
            wrapper.optJSONObject("doc")
        }.getOrNull()

    /**
     * The wrapper holds the schema version and write time that readCache checks; write errors are
     * ignored, leaving the day uncached.
     */
    private fun writeCache(file: File, doc: JSONObject) {
        runCatching {
            file.writeText(
                JSONObject()
                    .put("schemaVersion", CACHE_SCHEMA_VERSION)
                    .put("createdAtMs", System.currentTimeMillis())
                    .put("doc", doc)
                    .toString(),
                Charsets.UTF_8,
            )
        }
    }

    /**
     * Keeps the files for all MAX_DAYS recent days, even when load was asked for fewer, so a later
     * wider request can still reuse them.
     */
    private fun pruneOldCaches(context: Context) {
        runCatching {
            val expected = buildSet {
                for (i in 1..MAX_DAYS) add("$CACHE_PREFIX${parisDateKey(-i)}.json")
            }
            cacheDir(context).listFiles()?.forEach { file ->
                if (file.name.startsWith("sports_results_history_") && file.name !in expected) {
                    file.delete()
                }
            }
        }
    }

    /**
     * Mutable accumulator for one section. buildDaySections appends to matches, then sorts and
     * truncates them into an immutable SportsResultsSection.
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
}
