package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

/**
 * Shares the portal's VOD and series detail requests: callers asking for the same title of the same
 * account while a request runs wait for it, and a successful answer is kept 10 minutes (at most
 * 120 titles). Errors are not kept, so the next call asks again. [source] only names the caller.
 */
object XtreamDetailsRequestCache {
    class Entry(val cachedAtMs: Long, val result: Pair<String?, Any?>)

    private const val TTL_MS = 10L * 60L * 1000L
    private const val MAX_ENTRIES = 120

    private val entries = HashMap<String, Entry>()
    private val inFlight = HashMap<String, CompletableDeferred<Pair<String?, Any?>>>()

    /** [allowShortRetry]: a failed request is tried once more after a second. */
    suspend fun getOrFetchVod(vodId: Int, api: XtreamApi, tag: String, allowShortRetry: Boolean = false): Pair<String?, XtreamVodInfo?> =
        getOrFetch(ContentType.VOD, vodId, api) {
            api.getVodInfo(vodId).let { first ->
                if (first.first == null || !allowShortRetry) first else { delay(1_000L); api.getVodInfo(vodId) }
            }
        }

    suspend fun getOrFetchSeries(seriesId: Int, api: XtreamApi?, source: String): Pair<String?, XtreamSeriesDetails?> =
        if (api == null) "Abonnement non configure" to null
        else getOrFetch(ContentType.SERIES, seriesId, api) { api.getSeriesDetails(seriesId) }

    @Synchronized
    fun clear() = entries.clear()

    /** After a catalogue refresh of [type], its details are asked again. */
    @Synchronized
    fun clearForType(type: ContentType) {
        entries.keys.removeAll { it.startsWith(type.name + "|") }
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun <T> getOrFetch(
        type: ContentType,
        id: Int,
        api: XtreamApi,
        fetch: suspend () -> Pair<String?, T?>
    ): Pair<String?, T?> {
        val key = "${type.name}|${api.serverUrl}|${api.username}|$id"
        val now = System.currentTimeMillis()
        val running: CompletableDeferred<Pair<String?, Any?>>?
        val mine = CompletableDeferred<Pair<String?, Any?>>()
        synchronized(this) {
            entries[key]?.takeIf { now - it.cachedAtMs in 0 until TTL_MS }?.let { return it.result as Pair<String?, T?> }
            running = inFlight[key]
            if (running == null) inFlight[key] = mine
        }
        if (running != null) return running.await() as Pair<String?, T?>
        val result = try {
            fetch()
        } catch (t: Throwable) {
            synchronized(this) { inFlight.remove(key) }
            mine.completeExceptionally(t)
            throw t
        }
        synchronized(this) {
            inFlight.remove(key)
            if (result.first == null && result.second != null) {
                entries[key] = Entry(now, result)
                if (entries.size > MAX_ENTRIES) {
                    entries.entries.sortedWith(CachedEntryAgeComparator()).take(entries.size - MAX_ENTRIES)
                        .forEach { entries.remove(it.key) }
                }
            }
        }
        mine.complete(result)
        return result
    }
}
