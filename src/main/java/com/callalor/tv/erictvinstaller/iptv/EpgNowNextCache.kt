/*
 * Keeps one shared set of now/next snapshots keyed by stream id, plus a map of streams whose last
 * EPG lookup came back empty and the time until which they are not asked again. putPrograms builds
 * a snapshot from programs the caller already holds. refreshVisible, on the IO dispatcher,
 * collects visible streams that have neither a fresh snapshot nor an open miss window and fetches
 * them in one batch from the store. It then updates both maps. Both paths end with pruneIfNeeded,
 * and get reads the cache directly.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Cache mini-EPG (émission en cours / suivante) pour les listes de chaînes.
 *
 * Objectifs :
 * - garder les derniers snapshots calculés ;
 * - conserver une courte mémoire des misses EPG pour éviter de relancer
 *   les mêmes requêtes.
 */
class EpgNowNextCache private constructor() {
    private val cache = ConcurrentHashMap<Int, EpgNowNextSnapshot>(128)
    /**
     * Value is the epoch time in ms before which a stream whose lookup returned no programs is not
     * queried again.
     */
    private val missUntilMs = ConcurrentHashMap<Int, Long>(128)

    companion object {
        // Size above which each map is pruned, checked separately for the two maps.
        private const val MAX_ENTRIES = 500
        // A snapshot counts as fresh for 15 s; pruning treats snapshots older than four times this
        // (60 s) as expired.
        private const val SNAPSHOT_TTL_MS = 15_000L
        private const val MISS_TTL_MS = 12_000L

        @Volatile
        private var instance: EpgNowNextCache? = null

        // Double-checked locking: the @Volatile field lets other threads see the instance once it
        // is set, and the second null check inside the lock prevents a second construction.
        fun getInstance(): EpgNowNextCache = instance ?: synchronized(this) {
            instance ?: EpgNowNextCache().also { instance = it }
        }
    }

    fun get(streamId: Int): EpgNowNextSnapshot? = cache[streamId]

    fun clear() {
        cache.clear()
        missUntilMs.clear()
    }

    /**
     * Construit et met en cache un snapshot depuis une liste d'émissions déjà chargée.
     */
    fun putPrograms(
        stream: XtreamStream,
        programs: List<EpgProgram>,
    ) {
        // An empty list leaves both the cache and any miss entry untouched.
        if (programs.isEmpty()) return
        missUntilMs.remove(stream.id)
        val now = System.currentTimeMillis()
        val snapshot = buildSnapshot(stream, programs, now)
        cache[stream.id] = snapshot
        pruneIfNeeded(now)
    }

    private fun buildSnapshot(
        stream: XtreamStream,
        programs: List<EpgProgram>,
        now: Long,
    ): EpgNowNextSnapshot {
        // The current program is the first one, in list order, whose range [start, end) contains
        // now; the list is not sorted here.
        val current = programs.firstOrNull { it.startMs <= now && it.endMs > now }
        val next = if (current == null) {
            programs.firstOrNull { it.startMs > now }
        } else {
            // The next program is the first one starting at or after the current one ends, so
            // overlapping entries are skipped.
            programs.firstOrNull { it.startMs >= current.endMs }
        }
        val progress = current?.let {
            // The duration is clamped to 1 ms to avoid dividing by zero. Example: start 0, end 3
            // 600 000, now 900 000 gives 0.25.
            val duration = (it.endMs - it.startMs).coerceAtLeast(1L)
            ((now - it.startMs).toFloat() / duration).coerceIn(0f, 1f)
        } ?: 0f
        return EpgNowNextSnapshot(
            streamId = stream.id,
            epgChannelId = stream.epgChannelId,
            channelName = stream.name,
            nowTitle = current?.title,
            nowProgress = progress,
            nowStartMs = current?.startMs ?: 0L,
            nowEndMs = current?.endMs ?: 0L,
            nextTitle = next?.title,
            nextStartMs = next?.startMs ?: 0L,
            computedAtMs = now,
        )
    }

    /**
     * Rafraîchit les entrées visibles qui ne sont pas encore en cache frais.
     * Renvoie vrai si l'affichage d'au moins une entrée a changé.
     *
     * Les misses sont mémorisées temporairement, ce qui évite de relancer
     * la même requête.
     */
    suspend fun refreshVisible(
        visibleStreams: List<XtreamStream>,
        epgStore: XmlTvEpgStore,
    ): Boolean = withContext(Dispatchers.IO) {
        // If the store is not loaded, this returns false and leaves both maps untouched.
        if (!epgStore.loaded) return@withContext false
        val now = System.currentTimeMillis()
        val missing = ArrayList<XtreamStream>(visibleStreams.size)
        visibleStreams.forEach { stream ->
            currentCoroutineContext().ensureActive()
            val snapshot = cache[stream.id]
            when {
                // Example: a snapshot computed at 10 000 ms is skipped at 24 000 ms (14 s < 15 s)
                // but refetched at 25 000 ms.
                snapshot != null && now - snapshot.computedAtMs < SNAPSHOT_TTL_MS -> Unit
                (missUntilMs[stream.id] ?: 0L) > now -> Unit
                else -> {
                    missUntilMs.remove(stream.id)
                    missing.add(stream)
                }
            }
        }
        if (missing.isEmpty()) {
            pruneIfNeeded(now)
            return@withContext false
        }

        currentCoroutineContext().ensureActive()
        // A null batch aborts with false and sets no miss entries, so the same streams are retried
        // on the next call.
        val programsBatch =
            epgStore.getProgramsForChannels(
                channels = missing.map { it.epgChannelId to it.name },
                lookAheadHours = 3,
            ) ?: return@withContext false
        currentCoroutineContext().ensureActive()
        var changed = false
        missing.forEachIndexed { index, stream ->
            val previous = cache[stream.id]
            // Results are matched to the missing streams by position; a shorter batch counts as
            // empty for the streams past its end.
            val programs = programsBatch.getOrElse(index) { emptyList() }
            if (programs.isEmpty()) {
                missUntilMs[stream.id] = now + MISS_TTL_MS
                // A previous snapshot that has neither title is dropped and counts as a change.
                // One that still has titles is kept as is until pruning removes it.
                if (previous != null && previous.nowTitle == null && previous.nextTitle == null) {
                    cache.remove(stream.id)
                    changed = true
                }
            } else {
                missUntilMs.remove(stream.id)
                val snapshot = buildSnapshot(stream, programs, now)
                // A change is reported only when the new snapshot's inline display differs from
                // the previous one.
                if (previous == null || !previous.hasSameInlineDisplay(snapshot)) {
                    changed = true
                }
                cache[stream.id] = snapshot
            }
        }
        pruneIfNeeded(now)
        changed
    }

    private fun pruneIfNeeded(now: Long) {
        if (cache.size > MAX_ENTRIES) {
            // First pass: drop snapshots older than 60 s.
            val expiredBefore = now - SNAPSHOT_TTL_MS * 4
            cache.entries
                .filter { it.value.computedAtMs < expiredBefore }
                .forEach { cache.remove(it.key) }
            if (cache.size > MAX_ENTRIES) {
                // Second pass: evict the oldest snapshots until exactly MAX_ENTRIES remain, e.g.
                // 510 entries lose the 10 oldest.
                cache.entries
                    .sortedBy { it.value.computedAtMs }
                    .take(cache.size - MAX_ENTRIES)
                    .forEach { cache.remove(it.key) }
            }
        }
        // Only miss windows that have already elapsed are removed, so this map can stay above 500
        // entries while many windows are still open.
        if (missUntilMs.size > MAX_ENTRIES) {
            missUntilMs.entries
                .filter { it.value <= now }
                .forEach { missUntilMs.remove(it.key) }
        }
    }
}
