/*
 * Loads one competition's standings table. It serves a per-competition JSON cache file first and
 * otherwise makes at most one fetch from TvSportsFrSnapshotStore, then turns the document into
 * rows. load and probe both go through resolve, which validates the slug, prunes old files once
 * per process, reads the cache, and only then may fetch and write a present or absent entry. Each
 * cache entry records its schema version and creation time, and readCache treats it as a miss once
 * its TTL has passed.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Magasin du classement "Résultats > Classement".
 *
 * Cache dédié :
 *   <filesDir>/program_guide_cache/sports_results_standings_{cg}.json
 *   {schemaVersion, createdAtMs, doc?, absent?}
 * - cache présent : 12 h · cache absent (items vide) : 6 h · balayage >14 j.
 *
 * Le cache valide est servi en premier ; sinon réseau si autorisé.
 * allowNetwork=false → jamais de réseau. isSportsVideoPlaybackActive() → jamais de réseau.
 */
object SportsResultsStandingsStore {

    /**
     * readCache treats a file with any other schemaVersion as a miss, and the next successful
     * fetch overwrites it.
     */
    private const val CACHE_SCHEMA_VERSION = 1
    private const val CACHE_PREFIX = "sports_results_standings_"
    private const val PRESENT_TTL_MS = 12L * 60L * 60L * 1000L
    private const val ABSENT_TTL_MS = 6L * 60L * 60L * 1000L
    private const val PRUNE_AGE_MS = 14L * 24L * 60L * 60L * 1000L

    /**
     * Only the first 30 entries of items are examined, and skipped entries still count toward the
     * 30.
     */
    private const val MAX_ROWS = 30

    /**
     * A slug outside this pattern, such as one with uppercase letters, underscores or a single
     * character, never reaches the disk or the network, and slashes and dots cannot enter the
     * cache file name.
     */
    private val CG_PATTERN = Regex("^[a-z0-9-]{2,60}$")

    /**
     * This is set before the sweep runs, so a sweep that throws is not retried in this process.
     */
    private var prunedThisProcess = false

    /** Réseau fetch autorisé au plus une fois par appel ; jamais pendant la lecture vidéo. */
    suspend fun load(
        context: Context,
        competitionSlug: String,
        allowNetwork: Boolean,
    ): SportsResultsStandingsTable? = withContext(Dispatchers.IO) {
        // The result is null on a cache miss without network, on an absent entry, and when
        // parseTable finds no valid row.
        resolve(context, competitionSlug, allowNetwork)?.doc?.let { parseTable(competitionSlug, it) }
    }

    /** true = table présente, false = absente, null = pas de données. */
    suspend fun probe(
        context: Context,
        competitionSlug: String,
        allowNetwork: Boolean,
    ): Boolean? = withContext(Dispatchers.IO) {
        // Null means nothing is known: no valid cache, and either the network is not allowed or
        // the fetch returned nothing. An invalid slug or an absent entry gives false.
        resolve(context, competitionSlug, allowNetwork)?.let { it.doc != null }
    }

    private class Resolved(val doc: JSONObject?)

    private suspend fun resolve(context: Context, cg: String, allowNetwork: Boolean): Resolved? {
        /**
         * An invalid slug is reported as absent rather than unknown, and no file is touched.
         */
        if (!CG_PATTERN.matches(cg)) return Resolved(null)
        pruneOnce(context)
        val cache = cacheFile(context, cg)
        /**
         * Any valid entry, present or absent, ends the lookup here, while an expired or unreadable
         * file falls through to the network path.
         */
        readCache(cache)?.let { return it }
        /**
         * This returns null and not Resolved(null), so probe can tell "no data" apart from
         * "absent".
         */
        if (!allowNetwork || isSportsVideoPlaybackActive()) return null
        // Pas de document => aucun cache écrit. Document présent mais items vide =>
        // cache ABSENT (TTL 6 h). Document avec items => cache standard (TTL 12 h).
        val doc = TvSportsFrSnapshotStore.fetchDocument(context, "standings", null, cg) ?: return null
        val items = doc.optJSONArray("items")
        if (items == null || items.length() <= 0) {
            writeAbsent(cache)
            return Resolved(null)
        }
        /**
         * The whole document is stored, so parseTable runs again on every cached read.
         */
        writeCache(cache, doc)
        return Resolved(doc)
    }

    // ── Parsing pur ─────────────────────────────────────────────────────

    internal fun parseTable(cg: String, doc: JSONObject): SportsResultsStandingsTable? {
        val items = doc.optJSONArray("items") ?: return null
        val count = minOf(items.length(), MAX_ROWS)
        val rows = ArrayList<SportsResultsStandingsRow>(count)
        val seenRanks = HashSet<Int>()
        for (i in 0 until count) {
            val item = items.optJSONObject(i) ?: continue
            val rank = item.optInt("r", 0)
            val team = item.optString("e").trim().take(30)
            // A row needs a positive rank, a non-blank team and a rank not seen before. For ranks
            // 1, 2, 2, only the first rank-2 entry is kept.
            if (rank <= 0 || team.isEmpty() || !seenRanks.add(rank)) continue
            rows.add(
                SportsResultsStandingsRow(
                    rank,
                    team,
                    item.optInt("pts", 0),
                    item.optInt("j", 0),
                    item.optInt("g", 0),
                    item.optInt("n", 0),
                    item.optInt("d", 0),
                    item.optInt("bp", 0),
                    item.optInt("bc", 0),
                ),
            )
        }
        // When every entry is rejected, load returns null even though probe may have answered true
        // for the same document.
        if (rows.isEmpty()) return null
        // A missing or blank label falls back to the slug itself.
        val label = doc.optString("p").trim().take(45).ifEmpty { cg }
        // Rows are sorted by rank, so the order of entries in the feed does not matter.
        return SportsResultsStandingsTable(
            competitionSlug = cg,
            competitionLabel = label,
            sportSlug = doc.optString("sg").trim(),
            updatedLabel = updatedLabel(doc.optString("generatedAt")),
            rows = rows.sortedBy { it.rank },
        )
    }

    /** Libellé "à jour du ..." ; vide si date invalide. */
    private fun updatedLabel(generatedAt: String): String {
        // Only the leading yyyy-MM-dd part of an ISO timestamp is kept, and shorter input gives an
        // empty label.
        val iso = generatedAt.trim().take(10)
        if (iso.length != 10) return ""
        return try {
            // Non-lenient parsing rejects impossible dates such as month 13, and the catch turns
            // those into an empty label.
            val parsed = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .apply { isLenient = false }
                .parse(iso) ?: return ""
            "à jour du " + SimpleDateFormat("EEEE d MMMM", Locale.FRANCE).format(parsed)
        } catch (e: Throwable) {
            ""
        }
    }

    // ── Cache disque ────────────────────────────────────────────────────

    private fun cacheDir(context: Context): File =
        File(context.filesDir, "program_guide_cache").also { it.mkdirs() }

    private fun cacheFile(context: Context, cg: String): File =
        File(cacheDir(context), "$CACHE_PREFIX$cg.json")

    private fun readCache(file: File): Resolved? = try {
        // A file that is empty or larger than 256 KiB is a miss and is never parsed.
        if (!file.exists() || file.length() <= 0L || file.length() > 256L * 1024L) {
            null
        } else {
            val root = JSONObject(file.readText(Charsets.UTF_8))
            if (root.optInt("schemaVersion", 0) != CACHE_SCHEMA_VERSION) {
                null
            } else {
                // A missing createdAtMs reads as 0, which makes the age huge, so the entry counts
                // as expired.
                val age = System.currentTimeMillis() - root.optLong("createdAtMs", 0L)
                if (root.optBoolean("absent", false)) {
                    if (age <= ABSENT_TTL_MS) Resolved(null) else null
                } else {
                    val doc = root.optJSONObject("doc")
                    // A present entry also needs its doc object, or the read is a miss.
                    if (age <= PRESENT_TTL_MS && doc != null) Resolved(doc) else null
                }
            }
        }
    } catch (e: Throwable) {
        // Malformed JSON or an I/O error counts as a cache miss.
        null
    }

    private fun writeCache(file: File, doc: JSONObject) {
        try {
            // Write failures are ignored, so the next call simply finds no cache and may fetch
            // again.
            file.writeText(
                JSONObject()
                    .put("schemaVersion", CACHE_SCHEMA_VERSION)
                    .put("createdAtMs", System.currentTimeMillis())
                    .put("doc", doc)
                    .toString(),
                Charsets.UTF_8,
            )
        } catch (e: Throwable) {
        }
    }

    private fun writeAbsent(file: File) {
        try {
            file.writeText(
                JSONObject()
                    .put("schemaVersion", CACHE_SCHEMA_VERSION)
                    .put("createdAtMs", System.currentTimeMillis())
                    .put("absent", true)
                    .toString(),
                Charsets.UTF_8,
            )
        } catch (e: Throwable) {
        }
    }

    private fun pruneOnce(context: Context) {
        if (prunedThisProcess) return
        prunedThisProcess = true
        try {
            val now = System.currentTimeMillis()
            cacheDir(context).listFiles()?.forEach { file ->
                if (file.name.startsWith(CACHE_PREFIX) && now - file.lastModified() > PRUNE_AGE_MS) {
                    file.delete()
                }
            }
        } catch (e: Throwable) {
        }
    }
}
