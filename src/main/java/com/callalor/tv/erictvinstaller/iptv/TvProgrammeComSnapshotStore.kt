/*
 * Downloads guide pages as HTML, parses them with regular expressions into ExternalTvProgram lists
 * plus a map from channel key to (name, page address), and saves or reads snapshots as JSON files.
 * The usual path is fetchHtml, then parseHomePage or parseChannelDayPage, then writeCache.
 * readCache gives back createdAtMs, which isSameLocalDay can test. The pages map is the only
 * shared state: it grows through mergeChannelPages and is read through channelPages.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Source du guide « Ce soir » : les pages de tv-programme.com (la page du jour, toutes chaînes, et la
 * page du jour de chaque chaîne), lues en [ExternalTvProgram] et gardées en cache disque
 * (`program_guide_cache/`). [channelPages] associe la clé d'une chaîne à son nom et à l'adresse de
 * sa page, telle que la page du jour les donne.
 *
 * Une émission de ces pages est un bloc `<article class="programme" data-channel="…" data-channel-url="…">`
 * avec `<time datetime="ISO-8601">`, `<h3 class="title"><a href="…">titre</a></h3>` et, s'ils y
 * sont, `<img src>`, `<span class="genre">`, `<span class="csa">`, `<span class="flag">` et
 * `<p class="description">`.
 */
object TvProgrammeComSnapshotStore {
    /**
     * The in-memory form of a cache file. createdAtMs is the time the file was written.
     */
    data class CachedSnapshot(
        val createdAtMs: Long,
        val items: List<ExternalTvProgram>,
        val channelPages: Map<String, Pair<String, String>>,
    )

    /**
     * A ConcurrentHashMap allows merges from concurrent coroutines. channelPages returns the map
     * itself as a read-only view, not a copy, so later merges show through it.
     */
    private val pages = ConcurrentHashMap<String, Pair<String, String>>()
    val channelPages: Map<String, Pair<String, String>> get() = pages

    /**
     * A single lazily built client with 10 s connect and 15 s read timeouts, reused for every
     * fetch.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
    }

    /**
     * putAll overwrites the entry of a key that already exists; nothing ever removes entries.
     */
    fun mergeChannelPages(map: Map<String, Pair<String, String>>) {
        pages.putAll(map)
    }

    /**
     * Compares local dates in the system zone: a snapshot written at 23:50 is no longer the same
     * day at 00:10.
     */
    fun isSameLocalDay(ms: Long): Boolean =
        Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate() == LocalDate.now()

    /**
     * Runs on the IO dispatcher. A non-2xx response throws with its code, and a missing body gives
     * an empty string.
     */
    suspend fun fetchHtml(url: String): String = withContext(Dispatchers.IO) {
        client.newCall(Request.Builder().url(url).header("Accept", "text/html").build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code} pour $url")
            resp.body?.string().orEmpty()
        }
    }

    /**
     * The lazy .*? stops each match at the first closing article tag. Group 1 holds the article's
     * attributes and group 2 its body.
     */
    private val article = Regex("""<article class="programme"([^>]*)>(.*?)</article>""", RegexOption.DOT_MATCHES_ALL)

    private fun attr(tag: String, name: String): String? =
        Regex("""$name="([^"]*)"""").find(tag)?.groupValues?.get(1)?.let(::unescape)

    /**
     * The backreference \1 requires the closing tag to match the opening one, and class must equal
     * cls exactly. Inner tags are stripped, entities are unescaped, and a blank result becomes
     * null.
     */
    private fun inner(body: String, cls: String): String? =
        Regex("""<(\w+) class="$cls"[^>]*>(.*?)</\1>""", RegexOption.DOT_MATCHES_ALL).find(body)?.groupValues?.get(2)
            ?.replace(Regex("<[^>]+>"), "")?.let(::unescape)?.trim()?.ifBlank { null }

    /**
     * &amp; is replaced last so that "&amp;lt;" ends as "&lt;" rather than "<".
     */
    private fun unescape(s: String) =
        s.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")

    /** The programmes of a page, with each channel's page (key → name, address). */
    private fun parse(html: String, channelOverride: String?): Pair<List<ExternalTvProgram>, Map<String, Pair<String, String>>> {
        // A LinkedHashMap keeps keys in first-seen order; a later article of the same channel key
        // overwrites the value.
        val channels = LinkedHashMap<String, Pair<String, String>>()
        val items = article.findAll(html).mapNotNull { m ->
            val head = m.groupValues[1]
            val body = m.groupValues[2]
            // On a channel day page the given name wins over data-channel; an article with neither
            // is skipped.
            val channel = channelOverride ?: attr(head, "data-channel") ?: return@mapNotNull null
            // The channel's page is recorded even when this article is later dropped for a missing
            // time or title.
            attr(head, "data-channel-url")?.let { channels[normalizeGuideKey(channel)] = channel to it }
            // The datetime must carry an offset for OffsetDateTime; a missing or unparsable time
            // drops the article.
            val start = Regex("""<time datetime="([^"]+)"""").find(body)?.groupValues?.get(1)
                ?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() } ?: return@mapNotNull null
            // The title is required; image, link, genre, rating, flags and description are
            // optional.
            val title = inner(body, "title") ?: return@mapNotNull null
            ExternalTvProgram(
                channelName = channel,
                title = title,
                startMs = start,
                imageUrl = Regex("""<img src="([^"]+)"""").find(body)?.groupValues?.get(1),
                detailUrl = Regex("""<a href="([^"]+)"""").find(body)?.groupValues?.get(1),
                genre = inner(body, "genre"),
                ageRating = inner(body, "csa"),
                flags = Regex("""<span class="flag">([^<]*)</span>""").findAll(body).map { unescape(it.groupValues[1]).trim() }.toList(),
                description = inner(body, "description"),
            )
        }.sortedWith(compareBy({ it.channelName }, { it.startMs })).toList()
        // Items are sorted by channel name, then by start time.
        return items to channels
    }

    fun parseHomePage(html: String): Pair<List<ExternalTvProgram>, Map<String, Pair<String, String>>> = parse(html, null)

    /**
     * Only the programmes are kept; channel pages found on a channel's own page are discarded.
     */
    fun parseChannelDayPage(html: String, channelName: String): List<ExternalTvProgram> = parse(html, channelName).first

    /**
     * The return of null inside runCatching returns from readCache itself; any read or JSON error
     * also gives null.
     */
    fun readCache(file: File): CachedSnapshot? = runCatching {
        if (!file.isFile) return null
        val o = JSONObject(file.readText())
        val items = o.getJSONArray("items").let { arr ->
            (0 until arr.length()).map { i ->
                val p = arr.getJSONObject(i)
                // Blank optional strings become null again, reversing the orEmpty calls in
                // writeCache.
                ExternalTvProgram(
                    p.getString("channelName"), p.getString("title"), p.getLong("startMs"),
                    p.optString("imageUrl").ifBlank { null }, p.optString("detailUrl").ifBlank { null },
                    p.optString("genre").ifBlank { null }, p.optString("ageRating").ifBlank { null },
                    p.optJSONArray("flags")?.let { f -> (0 until f.length()).map { f.getString(it) } }.orEmpty(),
                    p.optString("description").ifBlank { null },
                )
            }
        }
        // A file without channelPages gives an empty map rather than failing.
        val map = o.optJSONObject("channelPages")?.let { cp ->
            cp.keys().asSequence().associateWith { k -> cp.getJSONArray(k).let { it.getString(0) to it.getString(1) } }
        }.orEmpty()
        // createdAtMs is required, so a file without it reads as null.
        CachedSnapshot(o.getLong("createdAtMs"), items, map)
    }.getOrNull()

    fun writeCache(file: File, items: List<ExternalTvProgram>, channelPages: Map<String, Pair<String, String>>) {
        val arr = JSONArray()
        items.forEach { p ->
            arr.put(
                JSONObject().put("channelName", p.channelName).put("title", p.title).put("startMs", p.startMs)
                    .put("imageUrl", p.imageUrl.orEmpty()).put("detailUrl", p.detailUrl.orEmpty()).put("genre", p.genre.orEmpty())
                    .put("ageRating", p.ageRating.orEmpty()).put("flags", JSONArray(p.flags)).put("description", p.description.orEmpty())
            )
        }
        val cp = JSONObject()
        channelPages.forEach { (k, v) -> cp.put(k, JSONArray().put(v.first).put(v.second)) }
        // createdAtMs is stamped at write time, not fetch time, and a write failure is silently
        // ignored.
        runCatching { file.writeText(JSONObject().put("createdAtMs", System.currentTimeMillis()).put("items", arr).put("channelPages", cp).toString()) }
    }
}
