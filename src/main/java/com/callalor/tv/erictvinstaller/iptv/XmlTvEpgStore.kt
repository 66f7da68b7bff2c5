package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * The XMLTV guide of a playlist: downloaded from its portal (xmltv.php), written to an index file
 * per playlist (files/epg/epg_<id>.db, XmlTvEpgDiskIndex) and read from the one loaded. A channel
 * is found by its EPG id, else by its name among the guide's display names.
 */
class XmlTvEpgStore(context: Context) {
    private val appContext = context.applicationContext
    private var db: SQLiteDatabase? = null

    @Volatile var loadedForPlaylistId: String? = null
        private set

    /**
     * Downloads and indexes the guide; the new index replaces the current one unless it holds less
     * than a quarter of it. Answers an error text or null. A loaded guide is reloaded.
     */
    suspend fun syncFromPortal(api: XtreamApi, playlistId: String): String? = withContext(Dispatchers.IO) {
        val current = indexFile(playlistId)
        val xml = File(current.parentFile, current.name + ".xml")
        val candidate = File(current.parentFile, current.name + ".new")
        currentDownload = coroutineContext[Job]
        try {
            api.downloadXmltv(xml)?.let { return@withContext it }
            writeIndexFromXmltv(xml, candidate)
            if (wouldReplaceWithTruncatedGuide(current, candidate)) {
                deleteWithSidecars(candidate)
                return@withContext "Guide TV incomplet, l'ancien est conservé."
            }
            val wasLoaded = synchronized(this@XmlTvEpgStore) { (loadedForPlaylistId == playlistId).also { if (it) clear() } }
            deleteWithSidecars(current)
            if (!candidate.renameTo(current)) return@withContext "Guide TV non enregistré."
            appContext.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE).edit()
                .putLong("xmltv_last_sync_ms_$playlistId", System.currentTimeMillis()).apply()
            if (wasLoaded) reloadFromDisk(playlistId)
            null
        } finally {
            xml.delete()
            currentDownload = null
        }
    }

    /** Opens the playlist's index; false (and nothing loaded) when it is missing or not valid. */
    suspend fun reloadFromDisk(playlistId: String?): Boolean = withContext(Dispatchers.IO) {
        val id = playlistId?.trim().orEmpty()
        val file = indexFile(id)
        val opened = if (id.isNotEmpty() && isValidIndexFile(file)) {
            runCatching { SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY) }.getOrNull()
        } else null
        synchronized(this@XmlTvEpgStore) {
            clear()
            db = opened
            loadedForPlaylistId = id.takeIf { opened != null }
        }
        opened != null
    }

    /** Programmes overlapping [startMs, endMs], in start order. */
    @Synchronized
    fun getProgramsForChannelWindow(channelId: String?, fallbackTitle: String?, startMs: Long, endMs: Long, limit: Int): List<EpgProgram> {
        val d = db ?: return emptyList()
        val id = resolveChannel(d, channelId, fallbackTitle) ?: return emptyList()
        return runCatching {
            d.rawQuery(
                "SELECT title, start_ms, end_ms, description FROM epg_program WHERE channel_id = ? AND end_ms > ? AND start_ms <= ? ORDER BY start_ms LIMIT ?",
                arrayOf(id, startMs.toString(), endMs.toString(), limit.toString())
            ).use { c ->
                buildList { while (c.moveToNext()) add(EpgProgram(c.getString(0).orEmpty(), c.getLong(1), c.getLong(2), c.getString(3))) }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Programmes overlapping [startMs, endMs] whose title holds one of [titleNeedles] (SQL LIKE,
     * case-insensitive for ASCII only), in start order, with their channel's guide name.
     */
    @Synchronized
    fun searchProgramsByTitle(titleNeedles: List<String>, startMs: Long, endMs: Long, limit: Int): List<EpgProgramSearchHit> {
        val d = db ?: return emptyList()
        val needles = titleNeedles.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (needles.isEmpty()) return emptyList()
        return runCatching {
            d.rawQuery(
                "SELECT p.channel_id, c.channel_name, p.title, p.start_ms, p.end_ms, p.description FROM epg_program p " +
                    "LEFT JOIN epg_channel c ON c.channel_id = p.channel_id WHERE p.end_ms > ? AND p.start_ms <= ? AND (" +
                    needles.joinToString(" OR ") { "p.title LIKE ?" } + ") ORDER BY p.start_ms LIMIT ?",
                arrayOf(startMs.toString(), endMs.toString()) + needles.map { "%$it%" } + limit.toString()
            ).use { c ->
                buildList {
                    while (c.moveToNext()) {
                        add(EpgProgramSearchHit(c.getString(0), c.getString(1), EpgProgram(c.getString(2).orEmpty(), c.getLong(3), c.getLong(4), c.getString(5))))
                    }
                }
            }
        }.getOrDefault(emptyList())
    }

    /** True while a guide index is open. */
    val loaded: Boolean get() = db != null

    /** For each (EPG id, channel name), the programmes from now to [lookAheadHours] ahead; null when no guide is open. */
    fun getProgramsForChannels(channels: List<Pair<String?, String>>, lookAheadHours: Int): List<List<EpgProgram>>? {
        if (db == null) return null
        val now = System.currentTimeMillis()
        return channels.map { (id, name) -> getProgramsForChannelWindow(id, name, now, now + lookAheadHours * 3_600_000L, 16) }
    }

    /** The programme on now and the next ones. */
    fun getProgramsForChannel(channelId: String?, fallbackTitle: String?, limit: Int): List<EpgProgram> =
        getProgramsForChannelWindow(channelId, fallbackTitle, System.currentTimeMillis(), Long.MAX_VALUE, limit)

    fun getCurrentProgram(channelId: String?, fallbackTitle: String?): EpgProgram? =
        getProgramsForChannel(channelId, fallbackTitle, 1).firstOrNull()?.takeIf { it.startMs <= System.currentTimeMillis() }

    /** Forgets the loaded guide (the file stays). */
    @Synchronized
    fun clear() {
        runCatching { db?.close() }
        db = null
        loadedForPlaylistId = null
    }

    fun clearDiskCache(playlistId: String) {
        synchronized(this) { if (loadedForPlaylistId == playlistId) clear() }
        deleteWithSidecars(indexFile(playlistId))
    }

    private fun resolveChannel(d: SQLiteDatabase, channelId: String?, fallbackTitle: String?): String? = runCatching {
        channelId?.trim()?.takeIf { it.isNotEmpty() }?.let { id ->
            d.rawQuery("SELECT channel_id FROM epg_channel WHERE channel_id = ? LIMIT 1", arrayOf(id)).use { if (it.moveToFirst()) return@runCatching id }
        }
        val norm = fallbackTitle?.let(::normalizeEpgName)?.takeIf { it.isNotEmpty() } ?: return@runCatching null
        d.rawQuery("SELECT channel_id FROM epg_channel_alias WHERE alias_norm = ? LIMIT 1", arrayOf(norm)).use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }.getOrNull()

    private fun indexFile(playlistId: String): File {
        val safe = playlistId.trim().replace(Regex("[^a-zA-Z0-9_]"), "_").ifEmpty { "default" }
        return File(appContext.filesDir, "epg").apply { mkdirs() }.resolve("epg_$safe.db")
    }

    companion object {
        @Volatile private var currentDownload: Job? = null

        /** Stops a guide download in progress (playback takes the bandwidth). */
        fun cancelCurrentDownloadIfAny(reason: String) {
            currentDownload?.cancel(kotlinx.coroutines.CancellationException(reason))
        }
    }
}
