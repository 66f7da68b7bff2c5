/*
 * Collects up to max distinct title strings from the cast and crew credits of the person that
 * TmdbClient.resolvePersonId finds for a query. It fetches combined_credits with a size cap, then
 * walks cast before crew, so cast titles come first in the insertion-ordered set. Failures give an
 * empty list, but cancellation and non-Exception throwables are rethrown.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.Request
import org.json.JSONObject

internal suspend fun searchPersonCreditTitles(
    apiKey: String,
    query: String,
    max: Int,
    language: String?
): List<String> {
    if (apiKey.isBlank() || query.isBlank() || max <= 0) return emptyList()
    val personId = TmdbClient.resolvePersonId(
        apiKey,
        query,
        language
    ) ?: return emptyList()
    return runCatching {
        val url =
            "https://api.themoviedb.org/3/person/$personId/combined_credits?api_key=$apiKey" +
                (language?.let { "&language=$it" } ?: "")
        val request = Request.Builder().url(url).get().build()
        val body = TmdbClient.personClient.newCall(request).awaitPersonJson(1048576L)
        val root = JSONObject(body)
        coroutineContext.ensureActive()

        // The set drops duplicates, so a film whose title equals its original title adds one
        // entry.
        val out = linkedSetOf<String>()
        buildList {
            add("cast" to 100)
            add("crew" to 50)
        }.forEach { (key, limit) ->
            val arr = root.optJSONArray(key) ?: return@forEach
            var accepted = 0
            for (i in 0 until arr.length()) {
                coroutineContext.ensureActive()
                // The limit counts accepted credits, not strings, so the cast array alone can add
                // up to 200 titles before take(max) trims them.
                if (accepted >= limit) break
                val item = arr.optJSONObject(i) ?: continue
                if (!TmdbClient.acceptsPersonCreditContent(item)) continue
                accepted += 1
                val title =
                    item.optString("title").takeIf { it.isNotBlank() }
                        ?: item.optString("name").takeIf { it.isNotBlank() }
                val original =
                    item.optString("original_title").takeIf { it.isNotBlank() }
                        ?: item.optString("original_name").takeIf { it.isNotBlank() }
                title?.let { out += it }
                original?.let { out += it }
            }
        }
        out.take(max)
    }.getOrElse { throwable ->
        if (throwable is CancellationException || throwable !is Exception) throw throwable
        emptyList()
    }
}
