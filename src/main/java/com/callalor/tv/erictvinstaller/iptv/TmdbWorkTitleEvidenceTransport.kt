/*
 * Fetches one TMDB movie or tv record in French, with alternative titles and translations
 * appended, and hands the JSON to parseTmdbWorkTitleEvidence. load checks its input, builds the
 * URL and awaits readBounded, which bridges OkHttp's callback into the coroutine and caps the body
 * size. Unsuccessful, oversized and malformed responses turn into null. Network IOExceptions are
 * passed on to the caller instead.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.io.use
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class TmdbWorkTitleEvidenceTransport(private val apiKey: String) {
    /**
     * Short timeouts with no retries and no redirects limit each request to five seconds end to
     * end. The pool keeps one idle connection for a minute.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(3, TimeUnit.SECONDS)
        .callTimeout(5, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(false)
        .connectionPool(ConnectionPool(1, 1, TimeUnit.MINUTES))
        .build()

    suspend fun load(type: String, id: Int): TmdbWorkTitleEvidence? {
        // Anything other than movie or tv, a non-positive id or a blank key returns null without
        // any network call.
        if (type !in setOf("movie", "tv") || id <= 0 || apiKey.isBlank()) return null
        val url = HttpUrl.Builder()
            .scheme("https")
            .host("api.themoviedb.org")
            .addPathSegment("3")
            .addPathSegment(type)
            .addPathSegment(id.toString())
            .addQueryParameter("api_key", apiKey)
            .addQueryParameter("language", "fr-FR")
            .addQueryParameter("append_to_response", "alternative_titles,translations")
            .build()
        val response = client.newCall(Request.Builder().url(url).get().build()).readBounded() ?: return null
        return try {
            parseTmdbWorkTitleEvidence(
                type = type,
                id = id,
                json = JSONObject(response),
            )
        } catch (error: JSONException) {
            null
        }
    }

    // Yields null for unsuccessful responses and bodies larger than MAX_RESPONSE_BYTES.
    private suspend fun Call.readBounded(): String? = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (!continuation.isCancelled) continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val result = try {
                    response.use { validResponse ->
                        val body = validResponse.body
                        // A declared Content-Length above the cap is rejected early. An unknown
                        // length of -1 passes through to the streaming check.
                        if (!validResponse.isSuccessful || body == null || body.contentLength() > MAX_RESPONSE_BYTES) {
                            null
                        } else {
                            val source = body.source()
                            // request returns true only when more bytes than the cap can be
                            // buffered. A body of exactly 1,048,576 bytes is read, while one of
                            // 1,048,577 bytes gives null.
                            if (source.request(MAX_RESPONSE_BYTES + 1)) null
                            else source.readUtf8()
                        }
                    }
                } catch (error: IOException) {
                    if (!continuation.isCancelled) continuation.resumeWithException(error)
                    // Returning here skips the normal resume below, so the continuation is resumed
                    // only once.
                    return
                }
                if (!continuation.isCancelled) continuation.resume(result)
            }
        })
    }

    private companion object {
        const val MAX_RESPONSE_BYTES = 1_048_576L
    }
}
