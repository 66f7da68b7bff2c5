/*
 * Caches TMDb poster URLs per cleaned film or series title, both in memory and in a JSON file
 * under filesDir. posterFor builds a key, loads the file once under the mutex and returns any
 * cached value. On a miss it searches TMDb outside the lock, stores the result, trims the map to
 * MAX_ENTRIES and rewrites the file. A blank value marks a title with no poster, so that title is
 * not searched again.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

object TonightTmdbPosterStore {
    private const val CACHE_FILE = "tmdb_posters.json"
    private const val MAX_ENTRIES = 800
    private val mutex = Mutex()
    private val memory = LinkedHashMap<String, String>()
    @Volatile private var loaded = false
    private val CLEAN_TITLE_EPISODE_REGEX = Regex("(?i)\\bS\\d{1,2}\\s?E\\d{1,3}\\b.*$")
    private val CLEAN_TITLE_SPACES_REGEX = Regex("\\s+")

    /**
     * Returns null for any type other than FILM or SERIE, and for titles shorter than two
     * characters after cleaning; for example ("Arctic Circle S01E02", "SERIE") gives "SERIE|"
     * followed by normalizeGuideKey("Arctic Circle").
     */
    fun cacheKey(title: String, aiType: String): String? {
        if (aiType != "FILM" && aiType != "SERIE") return null
        val clean = cleanTitle(title)
        if (clean.length < 2) return null
        return "$aiType|${normalizeGuideKey(clean)}"
    }

    suspend fun posterFor(context: Context, title: String, aiType: String): String? = withContext(Dispatchers.IO) {
        val key = cacheKey(title, aiType) ?: return@withContext null
        mutex.withLock {
            ensureLoaded(context)
            // A blank cached entry is a known miss, so null comes back without a network call.
            memory[key]?.let { cached -> return@withContext cached.ifBlank { null } }
        }
        val query = cleanTitle(title)
        val apiKey = "YOUR_TMDB_API_KEY"
        val tmdb = try {
            if (aiType == "SERIE") {
                TmdbClient.searchTvHits(apiKey = apiKey, query = query, limit = 1).firstOrNull()
            } else {
                TmdbClient.searchMovieHits(apiKey = apiKey, query = query, limit = 1).firstOrNull()
            }
        } catch (t: Throwable) {
            // Cancellation is rethrown so the coroutine still stops; any other error counts as no
            // hit.
            if (t is CancellationException) throw t
            null
        }
        // L'absence de vignette (echec reseau inclus) est aussi memorisee
        // pour eviter de rappeler TMDb a chaque tentative pour ce titre.
        val poster = tmdb?.posterUrl.orEmpty().replace("/t/p/w342/", "/t/p/w185/")
        // The lock is not held during the search, so parallel misses on one key may both query
        // TMDb, and the last write wins.
        mutex.withLock {
            memory[key] = poster
            // Evicts in insertion order, oldest first, until at most 800 entries remain.
            while (memory.size > MAX_ENTRIES) {
                val oldest = memory.keys.firstOrNull() ?: break
                memory.remove(oldest)
            }
            // A blank entry is not saved on its own, but it reaches the file with the next
            // non-blank save because the whole map is serialized.
            if (poster.isNotBlank()) persist(context)
        }
        poster.ifBlank { null }
    }

    // Retire le marqueur d'episode (S01E02...) pour que TMDb reconnaisse le titre global
    // ("Arctic Circle S01E02" -> "Arctic Circle"), puis nettoie les adjacents.
    private fun cleanTitle(raw: String): String = raw
        .replace(CLEAN_TITLE_EPISODE_REGEX, "")
        .replace(CLEAN_TITLE_SPACES_REGEX, " ")
        .trim()
        .trim('-', ':', ',')
        .trim()

    private fun cacheFile(context: Context): File = File(File(context.filesDir, "program_guide_cache"), CACHE_FILE).also {
        it.parentFile?.mkdirs()
    }

    private fun ensureLoaded(context: Context) {
        // loaded is set even when reading fails, so a broken file is skipped once and is later
        // overwritten by persist.
        if (loaded) return
        try {
            val file = cacheFile(context)
            if (file.exists() && file.length() > 0L) {
                val root = JSONObject(file.readText(Charsets.UTF_8))
                val posters = root.optJSONObject("posters") ?: JSONObject()
                val keys = posters.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Stored w342 URLs are rewritten to w185, the same size posterFor keeps.
                    memory[key] = posters.optString(key).replace("/t/p/w342/", "/t/p/w185/")
                }
            }
        } catch (_: Throwable) {
        }
        loaded = true
    }

    private fun persist(context: Context) {
        try {
            val posters = JSONObject()
            memory.forEach { (key, value) -> posters.put(key, value) }
            val root = JSONObject().put("posters", posters)
            cacheFile(context).writeText(root.toString(), Charsets.UTF_8)
        } catch (_: Throwable) {
        }
    }
}
