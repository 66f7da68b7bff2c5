/*
 * Turns a trailer reference into an ordered list of playable stream URLs. A trailer address that
 * already points at a media file is returned as it is. Otherwise the YouTube key is looked up in a
 * 30-minute memory cache, then in a 3-hour SharedPreferences cache, and finally sent to an HTTP
 * proxy whose base URL and token are read from the same preferences. Each proxy reply is
 * classified as pending, ready or failed. For a pending reply, the fullscreen path keeps polling
 * for up to 25 s while TrailerWaitState drives the loading overlay; the mini path is told through
 * a TrailerPendingProbe and asks again every 1.5 s for up to 12 s. A ready body is parsed and
 * scored into a source list, cached in its neutral order, and reordered per call when low-memory
 * playback is asked for.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

const val TRAILER_UNAVAILABLE_MESSAGE = "Bande-annonce indisponible pour le moment"

object TrailerResolver {
    private const val LOG_TAG = "TrailerResolver"
    /**
     * Prefixed to every cache key, so changing it makes entries written under the old value
     * unreachable in both caches; persisted entries are hashed from the full key.
     */
    private const val CACHE_KEY_VERSION = "v8"

    private const val CACHE_TTL_MS = 30 * 60_000L
    /**
     * A persisted hit is copied back into memory with a fresh 30-minute TTL, so that copy can
     * outlive the stored expiry by up to 30 minutes.
     */
    private const val PERSISTED_CACHE_TTL_MS = 3 * 60 * 60_000L
    private const val PREFS_NAME = "iptv_prefs"
    /**
     * purgePersistedCache finds the persisted entries only through this prefix, so every persisted
     * key must start with it.
     */
    private const val PREF_RESOLVED_CACHE_PREFIX = "trailer_resolved_cache_"

    const val PREF_TRAILER_PROXY_URL = "trailer_proxy_url"

    const val PREF_TRAILER_PROXY_TOKEN = "trailer_proxy_token"

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Adds a 10 s cap on the whole call, so one proxy poll ends within 10 s even though the shared
     * read timeout allows 30 s.
     */
    private val resolveClient: OkHttpClient = client.newBuilder()
        .callTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * expiresAtMs is an absolute wall-clock time in milliseconds, compared against
     * System.currentTimeMillis().
     */
    private data class CacheEntry(val expiresAtMs: Long, val result: TrailerResolveResult)

    /**
     * Expired entries are not evicted. They are skipped on read, then overwritten when the same
     * key is resolved again, or dropped by purgePersistedCache.
     */
    private val memoryCache = ConcurrentHashMap<String, CacheEntry>()
    /**
     * Removes every persisted entry and then clears the memory cache. When no persisted entry
     * exists, it returns before clearing memory.
     */
    fun purgePersistedCache(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val keys = prefs.all.keys.filter { it.startsWith(PREF_RESOLVED_CACHE_PREFIX) }
        if (keys.isEmpty()) return
        prefs.edit().apply {
            keys.forEach { remove(it) }
            apply()
        }
        memoryCache.clear()
    }

    /**
     * When the preference is missing, the built-in default is used. Two variant forms of the
     * default host are rewritten to its https form. A blank stored value gives null, and
     * resolveFromProxy then skips the proxy.
     */
    fun configuredProxyUrl(context: Context): String? {
        val u = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(
                PREF_TRAILER_PROXY_URL,
                "https://media.trailerproxy.example",
            )
            ?.trim()
            ?.replace("média.trailerproxy.example", "media.trailerproxy.example")
            ?.replace("http://media.trailerproxy.example", "https://media.trailerproxy.example", ignoreCase = true)
        return u?.takeIf { it.isNotBlank() }
    }

    fun configuredProxyToken(context: Context): String? {
        val t = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(PREF_TRAILER_PROXY_TOKEN, null)
            ?.trim()
        // A blank or whitespace-only token counts as absent, so no auth headers are sent.
        return t?.takeIf { it.isNotBlank() }
    }

    suspend fun resolve(
        context: Context,
        youtubeKey: String,
        trailerUrl: String? = null,
        preferLowMemorySources: Boolean = false,
        waitForPending: Boolean = false,
        pendingProbe: TrailerPendingProbe? = null,
    ): TrailerResolveResult = withContext(Dispatchers.IO) {
        // A direct media address wins outright and is never cached, so it costs no lookup.
        val directUrls = buildDirectSources(trailerUrl)
        if (directUrls.isNotEmpty()) {
            return@withContext TrailerResolveResult(directUrls, TrailerResolveStrategy.DIRECT)
        }
        val key = youtubeKey.trim()
        if (key.isBlank()) {
            return@withContext TrailerResolveResult()
        }
        // The key includes the trimmed trailerUrl. For example, key AbC123xyz with a null
        // trailerUrl gives "v8|AbC123xyz|", while a non-media trailerUrl for the same key gets a
        // separate entry.
        val keyCache = "${CACHE_KEY_VERSION}|$key|${(trailerUrl ?: "").trim()}"
        val now = System.currentTimeMillis()
        memoryCache[keyCache]?.let { entry ->
            if (entry.expiresAtMs > now && entry.result.hasSources) {
                return@withContext applyConsumerOrdering(entry.result, preferLowMemorySources)
            }
        }
        readPersistedResult(context, keyCache, now)?.let { cached ->
            memoryCache[keyCache] = CacheEntry(now + CACHE_TTL_MS, cached)
            return@withContext applyConsumerOrdering(cached, preferLowMemorySources)
        }

        // The proxy is asked for neutral ordering so the cached list suits every caller; the
        // low-memory reorder is applied afterwards.
        val proxiedFirst = resolveFromProxy(
            proxyBaseUrl = configuredProxyUrl(context),
            proxyToken = configuredProxyToken(context),
            youtubeKey = key,
            preferLowMemorySources = false,
            waitForPending = waitForPending,
            pendingProbe = pendingProbe,
        )
        // Only a successful proxy result is remembered. Pending and failed replies are not cached,
        // so the next call asks the proxy again.
        if (proxiedFirst != null) {
            return@withContext remember(
                context,
                keyCache,
                TrailerResolveResult(proxiedFirst, TrailerResolveStrategy.PROXY),
                persist = true,
            ).let { applyConsumerOrdering(it, preferLowMemorySources) }
        }

        return@withContext TrailerResolveResult()
    }

    /**
     * Returns the cached list untouched unless low-memory ordering is requested, which keeps both
     * caches in neutral order.
     */
    private fun applyConsumerOrdering(
        result: TrailerResolveResult,
        preferLowMemorySources: Boolean,
    ): TrailerResolveResult {
        if (!preferLowMemorySources || result.sources.isEmpty()) return result
        return result.copy(sources = reorderSourcesForLowMemory(result.sources))
    }

    /**
     * Always refreshes the memory entry. The persist path further accepts only results with
     * sources and a DIRECT or PROXY strategy.
     */
    private fun remember(
        context: Context,
        cacheKey: String,
        result: TrailerResolveResult,
        persist: Boolean,
    ): TrailerResolveResult {
        memoryCache[cacheKey] = CacheEntry(System.currentTimeMillis() + CACHE_TTL_MS, result)
        if (persist && result.hasSources) {
            persistResolvedResult(context, cacheKey, result)
        }
        return result
    }

    /**
     * Hashes the full key to a short preference name; a negative hash wraps through toUInt, so -1
     * becomes "ffffffff". Different keys can collide, which readPersistedResult detects.
     */
    private fun persistedCachePrefKey(cacheKey: String): String =
        PREF_RESOLVED_CACHE_PREFIX + cacheKey.hashCode().toUInt().toString(16)

    private fun readPersistedResult(
        context: Context,
        cacheKey: String,
        now: Long = System.currentTimeMillis(),
    ): TrailerResolveResult? {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val raw = prefs.getString(persistedCachePrefKey(cacheKey), null)?.trim().orEmpty()
        if (raw.isBlank()) {
            return null
        }
        return runCatching {
            val obj = JSONObject(raw)
            val cachedKey = obj.optString("cacheKey")
            // A stored payload under the same hashed name but for another key counts as a
            // collision; it is deleted and treated as a miss.
            if (cachedKey != cacheKey) {
                prefs.edit().remove(persistedCachePrefKey(cacheKey)).apply()
                return@runCatching null
            }
            val expiresAt = obj.optLong("expiresAtMs", 0L)
            // An expired, missing or zero expiry deletes the entry; JSON errors are swallowed by
            // runCatching and give null without deleting.
            if (expiresAt <= now) {
                prefs.edit().remove(persistedCachePrefKey(cacheKey)).apply()
                return@runCatching null
            }
            val sources = parseUrlArray(obj.optJSONArray("sources")).orEmpty()
            if (sources.isEmpty()) {
                prefs.edit().remove(persistedCachePrefKey(cacheKey)).apply()
                return@runCatching null
            }
            // A missing or unknown strategy name falls back to PROXY.
            val strategy = obj.optString("strategy")
                .takeIf { it.isNotBlank() }
                ?.let { name -> TrailerResolveStrategy.entries.find { it.name == name } }
                ?: TrailerResolveStrategy.PROXY
            TrailerResolveResult(sources = sources, strategy = strategy)
        }.getOrNull()
    }

    private fun persistResolvedResult(
        context: Context,
        cacheKey: String,
        result: TrailerResolveResult,
    ) {
        // Because && binds tighter than ||, this returns when there are no sources or when the
        // strategy is NONE.
        if (!result.hasSources || result.strategy != TrailerResolveStrategy.PROXY && result.strategy != TrailerResolveStrategy.DIRECT) {
            return
        }
        val payload = JSONObject().apply {
            put("cacheKey", cacheKey)
            put("expiresAtMs", System.currentTimeMillis() + PERSISTED_CACHE_TTL_MS)
            put("strategy", result.strategy.name)
            val arr = JSONArray()
            result.sources.forEach { arr.put(it) }
            put("sources", arr)
        }
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(persistedCachePrefKey(cacheKey), payload.toString())
            .apply()
    }

    /**
     * Yields at most one URL. An address that does not look like a media file gives an empty list,
     * and resolve then moves on to the key.
     */
    private fun buildDirectSources(trailerUrl: String?): List<String> {
        val out = mutableListOf<String>()
        val normalized = trailerUrl?.trim().orEmpty()
        if (normalized.isNotBlank() && isProbablyDirectTrailerMediaUrl(normalized)) out.add(normalized)
        return out.distinct()
    }

    private fun isProbablyDirectTrailerMediaUrl(url: String): Boolean {
        val lower = url.trim().lowercase()
        if (lower.isBlank()) return false
        // YouTube addresses are rejected even if they contain a media extension, because they must
        // go through the proxy. Checks are case-insensitive, so "clip.MP4?sig=1" matches ".mp4?".
        if (lower.contains("youtube.com") || lower.contains("youtu.be")) return false
        return lower.endsWith(".mp4") ||
            lower.endsWith(".m3u8") ||
            lower.endsWith(".webm") ||
            lower.endsWith(".mov") ||
            lower.endsWith(".mkv") ||
            lower.endsWith(".ts") ||
            lower.contains(".mp4?") ||
            lower.contains(".m3u8?") ||
            lower.contains(".webm?") ||
            lower.contains(".mov?") ||
            lower.contains(".mkv?") ||
            lower.contains(".ts?")
    }

    /** Interroge le proxy ; tant que le fichier est en préparation, réessaie jusqu'à l'échéance. */
    private suspend fun resolveFromProxy(
        proxyBaseUrl: String?,
        proxyToken: String?,
        youtubeKey: String,
        preferLowMemorySources: Boolean,
        waitForPending: Boolean = false,
        pendingProbe: TrailerPendingProbe? = null,
    ): List<String>? {
        val base = proxyBaseUrl?.trim().orEmpty()
        if (base.isBlank()) return null
        val url = when {
            base.contains("{key}") -> base.replace("{key}", URLEncoder.encode(youtubeKey, "UTF-8"))
            base.contains("?") -> "$base&youtubeKey=${URLEncoder.encode(youtubeKey, "UTF-8")}"
            base.endsWith("/resolve", ignoreCase = true) -> "$base?youtubeKey=${URLEncoder.encode(youtubeKey, "UTF-8")}"
            else -> "${base.trimEnd('/')}/resolve?youtubeKey=${URLEncoder.encode(youtubeKey, "UTF-8")}"
        }
        val reqBuilder = Request.Builder()
            .url(url)
            .get()
        // The same token is sent in both a custom header and a Bearer Authorization header.
        if (!proxyToken.isNullOrBlank()) {
            reqBuilder.header("X-Trailer-Token", proxyToken)
            reqBuilder.header("Authorization", "Bearer $proxyToken")
        }
        val req = reqBuilder.build()
        // The generation is captured before any request, so a TrailerWaitState.cancel during
        // polling ends the wait at the next pending reply.
        val cancelGen = TrailerWaitState.cancelGeneration
        var waitActive = false
        val deadline = System.currentTimeMillis() + 25_000L
        if (waitForPending) {
            TrailerWaitState.beginWait(cancelGen)
            waitActive = true
        }
        try {
            while (true) {
                // Any I/O error, timeout or exception ends the resolve with null at once; only
                // pending replies are retried.
                val reply = runCatching {
                    resolveClient.newCall(req).execute().use { resp ->
                        classifyTrailerProxyReply(resp.code, resp.body?.string().orEmpty())
                    }
                }.getOrNull() ?: return null
                when (reply) {
                    is TrailerProxyReply.Ready -> {
                        // A body that is neither a URL nor valid JSON makes parseResolverResponse
                        // throw, which becomes null here.
                        return runCatching {
                            parseResolverResponse(reply.body, preferLowMemorySources)
                        }.getOrNull()
                    }
                    is TrailerProxyReply.Failed -> {
                        return null
                    }
                    is TrailerProxyReply.Pending -> {
                        // Keeps polling only while waiting was requested, no cancel has happened
                        // since the capture, and the 25 s deadline is not reached. The deadline is
                        // checked between polls, so a last request can add up to 10 s more.
                        if (shouldKeepWaitingForTrailer(
                                waitForPending,
                                TrailerWaitState.cancelledSince(cancelGen),
                                System.currentTimeMillis(),
                                deadline,
                            )
                        ) {
                            if (!waitActive) {
                                waitActive = true
                                TrailerWaitState.beginWait(cancelGen)
                            }
                            // The retry hint is clamped: none or 0 waits 1.5 s, 200 ms becomes 500
                            // ms, and 10000 ms becomes 3 s.
                            delay(trailerProxyRetryDelayMs(reply.retryAfterMs))
                            continue
                        }
                        // Without waiting, a pending reply is reported through the probe and gives
                        // null, which resolve turns into an uncached empty result.
                        pendingProbe?.pending = true
                        return null
                    }
                }
            }
        } finally {
            // Balances beginWait; after a cancel both calls ignore the stale generation, so the
            // waiter count is not driven below what cancel reset.
            if (waitActive) TrailerWaitState.endWait(cancelGen)
        }
    }

    /** Resolve serveur pour le plein écran — attend si le fichier est encore en préparation. */
    suspend fun resolveServerFileForFullscreen(
        context: Context,
        youtubeKey: String?,
        trailerUrl: String?,
    ): TrailerResolveResult? {
        // Falls back to the key parsed from trailerUrl when youtubeKey is blank.
        val key = youtubeKey?.trim().orEmpty()
            .ifBlank { parseTrailerYoutubeKey(trailerUrl).orEmpty() }
        // A missing key returns an empty result, not null, because null is kept for cancellation.
        if (key.isBlank()) return TrailerResolveResult()
        val cancelGen = TrailerWaitState.cancelGeneration
        val result = try {
            // trailerUrl is passed as null, so the direct-media path is skipped and the cache key
            // ends with "|".
            resolve(
                context = context,
                youtubeKey = key,
                trailerUrl = null,
                preferLowMemorySources = false,
                waitForPending = true,
                pendingProbe = null,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            TrailerResolveResult()
        }
        // A cancel since the capture gives null even when sources were found; the result stays
        // cached for a later call.
        return if (TrailerWaitState.cancelledSince(cancelGen)) null else result
    }

    /**
     * Makes a single proxy request without waiting; a ready reply fills both caches, and every
     * failure except cancellation is ignored.
     */
    suspend fun preloadServerFile(context: Context, youtubeKey: String) {
        val key = youtubeKey.trim()
        if (key.isBlank()) return
        try {
            resolve(
                context = context,
                youtubeKey = key,
                trailerUrl = null,
                preferLowMemorySources = false,
                waitForPending = false,
                pendingProbe = null,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // mini-trailer / preload optionnel
        }
    }

    suspend fun resolveServerFileForMini(context: Context, youtubeKey: String): String? {
        val key = youtubeKey.trim()
        if (key.isBlank()) return null
        // The 12 s budget is checked only after each round, so a slow proxy call can run past it.
        val deadline = System.currentTimeMillis() + 12_000L
        while (true) {
            // A new probe each round ensures the flag reflects only the latest reply.
            val probe = TrailerPendingProbe()
            val result = try {
                resolve(
                    context = context,
                    youtubeKey = key,
                    trailerUrl = null,
                    preferLowMemorySources = false,
                    waitForPending = false,
                    pendingProbe = probe,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                return null
            }
            val url = result.sources.firstOrNull { it.isNotBlank() }
            if (url != null) return url
            // Only a pending reply justifies another round. A failure or an empty ready reply
            // leaves the flag false and returns null at once.
            if (!shouldMiniKeepWaitingForTrailer(
                    probe.pending,
                    System.currentTimeMillis(),
                    deadline,
                )
            ) {
                return null
            }
            // Each later round first checks the caches, so a result saved by another path is
            // picked up without a request.
            delay(1_500L)
        }
    }

    @Throws(JSONException::class)
    internal fun parseResolverResponse(
        body: String,
        preferLowMemorySources: Boolean,
    ): List<String>? {
        val trimmed = body.trim()
        // A body that is just a URL is taken as the only source.
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return listOf(trimmed)
        }
        val json = JSONObject(trimmed)
        val hlsUrl = json.optString("hls").trim().takeIf { it.isNotBlank() }
        val fallbackUrl = json.optString("url").trim().takeIf { it.isNotBlank() }
        val objectSources = parseObjectCandidates(json.optJSONArray("sources"), preferLowMemorySources).orEmpty()
        val objectUrls = objectSources.map { it.url }
        // Only objects that explicitly carry videoOnly=false and are not audio-only count as
        // directly playable; a missing flag excludes the object here.
        val videoOnlyPlayable = objectSources
            .filter { it.hasVideoOnlyFlag && !it.videoOnly && !it.audioOnly }
            .map { it.url }
        val urlArray = parseUrlArray(json.optJSONArray("urls")).orEmpty()
        val combined = mutableListOf<String>()
        // Low-memory puts "url" first and "hls" after the playable objects. The default order is
        // playable objects, then "hls", then "url". Both end with "urls" and then every object URL
        // by score.
        if (preferLowMemorySources) {
            fallbackUrl?.let { combined.add(it) }
            combined.addAll(videoOnlyPlayable)
            hlsUrl?.let { combined.add(it) }
            combined.addAll(urlArray)
            combined.addAll(objectUrls)
        } else {
            combined.addAll(videoOnlyPlayable)
            hlsUrl?.let { combined.add(it) }
            fallbackUrl?.let { combined.add(it) }
            combined.addAll(urlArray)
            combined.addAll(objectUrls)
        }
        // distinct keeps the first position of a repeated URL. For example, [A, H, A, B] becomes
        // [A, H, B].
        val ordered = combined.distinct().let { raw ->
            if (preferLowMemorySources) reorderSourcesForLowMemory(raw) else raw
        }
        // An empty list gives null, which the caller treats like a failed reply.
        return ordered.takeIf { it.isNotEmpty() }
    }

    /**
     * Blank entries are dropped and duplicates keep their first position; null means nothing
     * usable.
     */
    private fun parseUrlArray(arr: JSONArray?): List<String>? {
        if (arr == null || arr.length() == 0) return null
        val out = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            val u = arr.optString(i).trim()
            if (u.isNotBlank()) out.add(u)
        }
        return out.distinct().takeIf { it.isNotEmpty() }
    }

    private data class TrailerSourceCandidate(
        val url: String,
        val score: Int,
        val order: Int,
        val hasVideoOnlyFlag: Boolean,
        val videoOnly: Boolean,
        val audioOnly: Boolean,
    )

    private fun parseObjectCandidates(
        arr: JSONArray?,
        preferLowMemorySources: Boolean,
    ): List<TrailerSourceCandidate>? {
        if (arr == null || arr.length() == 0) return null
        val out = mutableListOf<TrailerSourceCandidate>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val url = obj.optString("url").trim()
            if (url.isBlank()) continue
            val qualityLabel = obj.optString("label").orEmpty()
            val hasVideoOnlyFlag = obj.has("videoOnly")
            // A missing videoOnly flag counts as video-only, so such objects lose the 500-point
            // bonus in buildSourceScore.
            val videoOnly = obj.optBoolean("videoOnly", !hasVideoOnlyFlag)
            val audioOnly = obj.optBoolean("audioOnly", false)
            val mimeType = obj.optString("mimeType").orEmpty()
                .ifBlank { obj.optString("type").orEmpty() }
            val codec = obj.optString("codec").orEmpty()
                .ifBlank { obj.optString("encoding").orEmpty() }
            val container = obj.optString("container").orEmpty()
                .ifBlank { obj.optString("format").orEmpty() }
            val score = buildSourceScore(
                qualityLabel = qualityLabel,
                videoOnly = videoOnly,
                audioOnly = audioOnly,
                mimeType = mimeType,
                codec = codec,
                container = container,
                url = url,
                preferLowMemorySources = preferLowMemorySources,
            )
            out.add(
                TrailerSourceCandidate(
                    url = url,
                    score = score,
                    order = i,
                    hasVideoOnlyFlag = hasVideoOnlyFlag,
                    videoOnly = videoOnly,
                    audioOnly = audioOnly,
                ),
            )
        }
        /**
         * Sorts by score, highest first; equal scores keep their array order. distinct removes
         * only candidates identical in every field.
         */
        return out
            .sortedWith(compareByDescending<TrailerSourceCandidate> { it.score }.thenBy { it.order })
            .distinct()
            .takeIf { it.isNotEmpty() }
    }

    /**
     * Example: label "720p", mimeType "video/mp4", videoOnly false. The default is 420 + 120 + 500
     * = 1040; low-memory is 180 + 260 + 500 = 940.
     */
    private fun buildSourceScore(
        qualityLabel: String,
        videoOnly: Boolean,
        audioOnly: Boolean,
        mimeType: String = "",
        codec: String = "",
        container: String = "",
        url: String = "",
        preferLowMemorySources: Boolean,
    ): Int {
        var score = qualityScore(qualityLabel, preferLowMemorySources) +
            compatibilityScore(mimeType, codec, container, url, preferLowMemorySources)
        if (!videoOnly) score += 500
        // An audio-only source without a videoOnly flag scores +0 − 600, so it sinks below every
        // video candidate with equal quality and codec.
        if (audioOnly) score -= 600
        return score
    }

    /** Favorise H.264/MP4 — pénalise VP9/AV1. */
    private fun compatibilityScore(
        mimeType: String,
        codec: String,
        container: String,
        url: String,
        preferLowMemorySources: Boolean,
    ): Int {
        // The URL is included in the blob, so an extension or codec name in the address also
        // affects the score. Several flags can be true at once and their points add up.
        val blob = "$mimeType $codec $container $url".lowercase()
        val isH264 = blob.contains("mp4") ||
            blob.contains("avc") ||
            blob.contains("h264")
        val isVp9 = blob.contains("webm") ||
            blob.contains("vp9") ||
            blob.contains("vp09")
        val isAv1 = blob.contains("av1") || blob.contains("av01")
        val isHls = blob.contains(".m3u8") || blob.contains("mpegurl") || blob.contains("hls")
        var score = 0
        if (isH264) score += if (preferLowMemorySources) 260 else 120
        if (isHls) score += if (preferLowMemorySources) -140 else 40
        if (isVp9) score -= if (preferLowMemorySources) 320 else 140
        if (isAv1) score -= if (preferLowMemorySources) 420 else 220
        return score
    }

    /**
     * The first match wins, so the order of checks matters. "1080p" scores 460 by default and 100
     * in low-memory mode; a label matching nothing scores 100 or 140.
     */
    private fun qualityScore(q: String, preferLowMemorySources: Boolean): Int {
        return if (preferLowMemorySources) {
            when {
                q.contains("360") -> 400
                q.contains("480") -> 320
                q.contains("240") -> 260
                q.contains("720") -> 180
                q.contains("1080") -> 100
                else -> 140
            }
        } else {
            when {
                q.contains("1080") -> 460
                q.contains("720") -> 420
                q.contains("480") -> 300
                q.contains("360") -> 200
                else -> 100
            }
        }
    }

    /**
     * Sorts by the first resolution number found anywhere in the URL string. sortedBy is stable,
     * so equal ranks keep their order; for example, ".../1080.mp4" and ".../360.mp4" swap.
     */
    private fun reorderSourcesForLowMemory(sources: List<String>): List<String> {
        return sources.sortedBy { src ->
            when {
                src.contains("360") -> 0
                src.contains("480") -> 1
                src.contains("240") -> 2
                src.contains("720") -> 3
                src.contains("1080") -> 4
                else -> 5
            }
        }
    }

}

/** Set by the proxy call when the trailer is still being prepared (HTTP "pending"). */
class TrailerPendingProbe {
    /**
     * Written on the IO dispatcher inside resolve and read by the caller after it resumes.
     */
    @Volatile var pending = false
}

/**
 * A 202, or a JSON body whose status is "pending", means the proxy is still preparing the file
 * (retryAfterMs from the body when given); another 2xx is the answer; anything else failed.
 */
internal fun classifyTrailerProxyReply(code: Int, body: String): TrailerProxyReply {
    val json = runCatching { JSONObject(body.trim()) }.getOrNull()
    return when {
        // Pending is tested before the status range, so even a non-2xx reply whose JSON says
        // "pending" is retried. A non-JSON body leaves json null, and the status check is false.
        code == 202 || json?.optString("status").equals("pending", ignoreCase = true) ->
            TrailerProxyReply.Pending(json?.optLong("retryAfterMs", 0L) ?: 0L)
        code in 200..299 -> TrailerProxyReply.Ready(body)
        else -> TrailerProxyReply.Failed
    }
}

/**
 * All three conditions must hold; a deadline equal to nowMs already stops waiting.
 */
internal fun shouldKeepWaitingForTrailer(waitForPending: Boolean, cancelled: Boolean, nowMs: Long, deadlineMs: Long): Boolean =
    waitForPending && !cancelled && nowMs < deadlineMs

/**
 * Continues only while the last reply was pending and the 12 s deadline has not passed.
 */
internal fun shouldMiniKeepWaitingForTrailer(pending: Boolean, nowMs: Long, deadlineMs: Long): Boolean =
    pending && nowMs < deadlineMs

/** The proxy's retry hint, kept between 0.5 s and 3 s (1.5 s when it gives none). */
internal fun trailerProxyRetryDelayMs(retryAfterMs: Long): Long =
    if (retryAfterMs <= 0L) 1_500L else retryAfterMs.coerceIn(500L, 3_000L)

/** The YouTube key of a watch, youtu.be, embed or shorts address. */
internal fun parseTrailerYoutubeKey(url: String?): String? {
    val u = url?.trim().orEmpty()
    if (u.isEmpty()) return null
    // Takes the first run of at least 6 key characters after a known marker. For example, a query
    // "v=AbC123xyz&t=5" yields "AbC123xyz", because "&" ends the match.
    val match = Regex("(?:[?&]v=|youtu\\.be/|/embed/|/shorts/)([A-Za-z0-9_-]{6,})").find(u)
    return match?.groupValues?.get(1)
}
