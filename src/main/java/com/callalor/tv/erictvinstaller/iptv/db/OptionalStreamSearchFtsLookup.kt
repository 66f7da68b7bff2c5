package com.callalor.tv.erictvinstaller.iptv.db

import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Active streams of [type] whose name matches one of [titles] in `streams_fts` (every word of the
 * title, as an FTS phrase); null when the full-text table is absent.
 */
fun searchOptionalStreamSearchFts(
    db: SupportSQLiteDatabase,
    type: String,
    titles: List<String>,
    limit: Int,
): List<StreamMatchRow>? = runCatching {
    val out = LinkedHashMap<Int, StreamMatchRow>()
    for (title in titles) {
        val words = title.split(Regex("[^\\p{L}\\p{Nd}]+")).filter { it.isNotBlank() }
        if (words.isEmpty()) continue
        val match = "\"" + words.joinToString(" ") + "\""
        db.query(
            "SELECT s.stream_id, s.name, s.stream_icon, s.containerExtension, s.year FROM streams s " +
                "JOIN streams_fts fts ON fts.rowid = s.rowid WHERE s.type = ? AND s.is_active = 1 " +
                "AND streams_fts MATCH ? LIMIT ?",
            arrayOf<Any?>(type, match, limit)
        ).use { c ->
            while (c.moveToNext() && out.size < limit) {
                val id = c.getInt(0)
                out.getOrPut(id) { StreamMatchRow(id, c.getString(1).orEmpty(), c.getString(2), c.getString(3), c.getString(4)) }
            }
        }
    }
    out.values.toList()
}.getOrNull()

/** Adds the provider's TMDB id of each row (column `provider_tmdb_id` of `streams`). */
object ProviderWorkIdentityLookup {
    fun withProviderTmdbIds(db: SupportSQLiteDatabase, type: String, rows: List<StreamMatchRow>): List<StreamMatchRow> {
        if (rows.isEmpty()) return rows
        val ids = HashMap<Int, Int>()
        rows.map { it.id }.chunked(500).forEach { chunk ->
            db.query(
                "SELECT stream_id, provider_tmdb_id FROM streams WHERE type = ? AND stream_id IN (" +
                    chunk.joinToString(",") { "?" } + ")",
                (listOf<Any?>(type) + chunk).toTypedArray()
            ).use { c ->
                while (c.moveToNext()) if (!c.isNull(1)) ids[c.getInt(0)] = c.getInt(1)
            }
        }
        return rows.map { row -> ids[row.id]?.takeIf { it > 0 }?.let { row.copy(tmdbId = it) } ?: row }
    }
}
