/*
 * Turns Android memory callbacks into cache trimming that holds back while playback settles.
 * Emergency trim levels and onLowMemory clear every in-memory cache through a single emergency
 * job. Other signals are merged under requestLock into one pending batch, and a conflated channel
 * wakes a single consumer coroutine that samples memory up to three times, 15 s apart, before
 * deciding. A progressive decision removes one small slice from one cache and may schedule a
 * recheck that re-enters the same queue. Both cleanup kinds share cleanupMutex and its timestamps,
 * so an emergency also postpones the next progressive slice.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.app.ActivityManager
import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.callalor.tv.erictvinstaller.EricTvInstallerApp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Coordonnateur process-wide centralisé pour [android.content.ComponentCallbacks2].
 *
 * Les urgences vident immédiatement les caches mémoire ; les autres signaux
 * passent par une seule file `CONFLATED` et ne traitent qu'une observation
 * après l'autre, avant un éventuel élagage par petites tranches.
 */
object PlaybackSafeMemoryTrimCoordinator {
    /**
     * Wait after a playback launch before the first sample, so the reading reflects the player's
     * allocations.
     */
    private const val PLAYBACK_SETTLE_DELAY_MS = 3_000L
    private const val OBSERVATION_INTERVAL_MS = 15_000L
    private const val EMERGENCY_COOLDOWN_MS = 30_000L
    /**
     * Two minutes (120 000 ms) between progressive slices that actually removed something.
     */
    private const val PROGRESSIVE_COOLDOWN_MS = 2L * 60L * 1000L
    /**
     * Recheck delay used only after a slice removed entries.
     */
    private const val PROGRESSIVE_RECHECK_MS = 90_000L

    /**
     * SupervisorJob keeps a failing emergency or recheck job from cancelling the consumer loop
     * launched in init.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * CONFLATED collapses bursts of wakeups into one. No signal is lost because the data lives in
     * the pending fields, not in the channel.
     */
    private val wakeups = Channel<Unit>(Channel.CONFLATED)
    /**
     * requestLock guards the pending fields, emergencyLock guards emergencyJob and recheckLock
     * guards the recheck fields. cleanupMutex is suspending, serializes both cleanup kinds and
     * guards the cooldown timestamps and nextProgressiveSlice.
     */
    private val requestLock = Any()
    private val cleanupMutex = Mutex()
    private val emergencyLock = Any()
    private val recheckLock = Any()

    /**
     * A null pendingContext means no batch is waiting.
     */
    private var pendingContext: Context? = null
    private var pendingSignal = PlaybackSafeMemorySignal.NONE
    private var pendingContainsPlaybackLaunch = false
    private var emergencyJob: Job? = null
    private var recheckJob: Job? = null
    /**
     * elapsedRealtime deadline of the current recheckJob, or 0 when none is scheduled.
     */
    private var recheckAtMs: Long = 0L
    private var recheckContext: Context? = null
    private var recheckSignal = PlaybackSafeMemorySignal.NONE
    private var lastProgressiveCleanupAtMs: Long = 0L
    private var lastEmergencyCleanupAtMs: Long = 0L
    /**
     * Round-robin index in 0..4 used by removeOneSmallSlice.
     */
    private var nextProgressiveSlice = 0
    /**
     * Volatile so the unlocked early check in enqueue sees a shutdown made on another thread.
     */
    @Volatile
    private var stopped = false

    /**
     * The single consumer starts when the object is first accessed.
     */
    init {
        scope.launch { consumeRequests() }
    }

    fun onPlaybackLaunch(context: Context) {
        enqueue(context, PlaybackSafeMemorySignal.PLAYBACK_LAUNCH)
    }

    fun onTrimMemory(context: Context, level: Int) {
        val signal = PlaybackSafeMemoryPolicy.signalForTrimLevel(level)
        // Only the three severe signals bypass observation; they never wait in the queue.
        when (signal) {
            PlaybackSafeMemorySignal.NONE -> Unit
            PlaybackSafeMemorySignal.LOW_MEMORY,
            PlaybackSafeMemorySignal.COMPLETE,
            PlaybackSafeMemorySignal.RUNNING_CRITICAL -> scheduleEmergency(context)
            else -> enqueue(context, signal)
        }
    }

    fun onLowMemory(context: Context) {
        scheduleEmergency(context)
    }

    /**
     * After this, enqueue and scheduleEmergency return early, closing the channel ends the
     * consumer's loop, and cancelling the scope stops any running cleanup or recheck.
     */
    fun shutdown() {
        stopped = true
        wakeups.close()
        scope.cancel()
    }

    /**
     * Merges into the pending batch: the stronger of the pending and new signal is kept. The
     * launch flag is sticky until the batch is taken. The application context is stored so no
     * Activity is retained.
     */
    private fun enqueue(context: Context, signal: PlaybackSafeMemorySignal) {
        if (stopped) return
        synchronized(requestLock) {
            if (stopped) return
            pendingContext = context.applicationContext
            pendingSignal = PlaybackSafeMemoryPolicy.strongerSignal(pendingSignal, signal)
            if (signal == PlaybackSafeMemorySignal.PLAYBACK_LAUNCH) {
                pendingContainsPlaybackLaunch = true
            }
        }
        // Sent outside the lock; on a closed channel trySend just fails without throwing.
        wakeups.trySend(Unit)
    }

    /**
     * Allows at most one emergency job at a time, so repeated callbacks while one runs are
     * dropped. The lazy start plus the identity check in finally clear emergencyJob only when it
     * still refers to this job.
     */
    private fun scheduleEmergency(context: Context) {
        val appContext = context.applicationContext
        synchronized(emergencyLock) {
            if (stopped || emergencyJob != null) return
            val job = scope.launch(start = CoroutineStart.LAZY) {
                try {
                    performEmergencyCleanupIfAllowed(appContext)
                } finally {
                    val currentJob = coroutineContext[Job]
                    synchronized(emergencyLock) {
                        if (emergencyJob === currentJob) emergencyJob = null
                    }
                }
            }
            emergencyJob = job
            job.start()
        }
    }

    /**
     * Each wakeup drains batches until none is pending, so a signal enqueued during a long
     * observation is handled right after it. Batches are processed strictly one at a time.
     */
    private suspend fun consumeRequests() {
        for (wake in wakeups) {
            while (true) {
                val request = takePendingRequest() ?: break
                try {
                    processOneObservation(request)
                } catch (t: CancellationException) {
                    throw t
                } catch (_: Exception) {
                    // L'opportunité suivante sera refaite depuis une lecture fraîche.
                }
            }
        }
    }

    /**
     * Snapshot and reset happen under the same lock as enqueue, so a signal is never both taken
     * and cleared.
     */
    private fun takePendingRequest(): MemoryRequestBatch? = synchronized(requestLock) {
        val context = pendingContext ?: return null
        val batch = MemoryRequestBatch(
            context = context,
            signal = pendingSignal,
            containsPlaybackLaunch = pendingContainsPlaybackLaunch
        )
        pendingContext = null
        pendingSignal = PlaybackSafeMemorySignal.NONE
        pendingContainsPlaybackLaunch = false
        batch
    }

    /**
     * With a launch flagged, the timeline is 3 s settle, then samples at 0 s, 15 s and 30 s. An
     * emergency-level reading at any sample ends the observation at once.
     */
    private suspend fun processOneObservation(request: MemoryRequestBatch) {
        if (request.containsPlaybackLaunch) {
            delay(PLAYBACK_SETTLE_DELAY_MS)
        }

        val initial = readSample(request.context)
        when (PlaybackSafeMemoryPolicy.immediateDecision(request.signal, initial)) {
            PlaybackSafeMemoryDecision.EMERGENCY -> {
                performEmergencyCleanupIfAllowed(request.context)
                return
            }
            PlaybackSafeMemoryDecision.NONE -> {
                // A playback launch always gets the full observation, even when the first reading
                // calls for nothing.
                if (!request.containsPlaybackLaunch) return
            }
            PlaybackSafeMemoryDecision.PROGRESSIVE,
            PlaybackSafeMemoryDecision.OBSERVE -> Unit
        }

        val samples = mutableListOf(initial)
        repeat(2) {
            delay(OBSERVATION_INTERVAL_MS)
            val sample = readSample(request.context)
            if (
                PlaybackSafeMemoryPolicy.immediateDecision(request.signal, sample) ==
                    PlaybackSafeMemoryDecision.EMERGENCY
            ) {
                performEmergencyCleanupIfAllowed(request.context)
                return
            }
            samples.add(sample)
        }

        val decision = PlaybackSafeMemoryPolicy.decisionAfterObservation(request.signal, samples)
        val progressiveResult = when (decision) {
            PlaybackSafeMemoryDecision.EMERGENCY -> {
                performEmergencyCleanupIfAllowed(request.context)
                null
            }

            PlaybackSafeMemoryDecision.PROGRESSIVE -> performProgressiveSliceIfAllowed()
            PlaybackSafeMemoryDecision.NONE,
            PlaybackSafeMemoryDecision.OBSERVE -> null
        }
        progressiveResult?.let { result ->
            val recheckDelay = when {
                result.removed > 0 -> PROGRESSIVE_RECHECK_MS
                result.retryAfterMs > 0L -> result.retryAfterMs
                else -> 0L
            }
            if (recheckDelay > 0L) {
                // The recheck is raised to at least RUNNING_MODERATE, so a weaker original signal
                // still gets reconsidered.
                val recheckSignal = PlaybackSafeMemoryPolicy.strongerSignal(
                    request.signal,
                    PlaybackSafeMemorySignal.RUNNING_MODERATE
                )
                scheduleRecheck(request.context, recheckSignal, recheckDelay)
            }
        }
    }

    /**
     * Keeps a single pending recheck. Context and signal are merged even when the new request is
     * dropped. A request with an earlier deadline cancels and replaces the existing job: for
     * example, due at 70 s replaces due at 100 s, while due at 120 s is dropped.
     */
    private fun scheduleRecheck(
        context: Context,
        signal: PlaybackSafeMemorySignal,
        delayMs: Long
    ) {
        val dueAt = SystemClock.elapsedRealtime() + delayMs.coerceAtLeast(0L)
        synchronized(recheckLock) {
            if (stopped) return
            recheckContext = context.applicationContext
            recheckSignal = PlaybackSafeMemoryPolicy.strongerSignal(recheckSignal, signal)
            val existing = recheckJob
            if (existing != null && dueAt >= recheckAtMs) return

            existing?.cancel()
            val job = scope.launch(start = CoroutineStart.LAZY) {
                val wait = dueAt - SystemClock.elapsedRealtime()
                delay(wait.coerceAtLeast(0L))
                val currentJob = coroutineContext[Job]
                val request = synchronized(recheckLock) {
                    // A replaced job that already passed its delay exits here instead of taking
                    // its successor's state.
                    if (recheckJob !== currentJob) return@launch
                    val context = recheckContext
                    val signal = recheckSignal
                    recheckJob = null
                    recheckContext = null
                    recheckSignal = PlaybackSafeMemorySignal.NONE
                    recheckAtMs = 0L
                    if (context == null || signal == PlaybackSafeMemorySignal.NONE) {
                        return@launch
                    }
                    context to signal
                }
                // Enqueued outside recheckLock, so the recheck joins the normal observation path.
                enqueue(request.first, request.second)
            }
            recheckJob = job
            recheckAtMs = dueAt
            job.start()
        }
    }

    /**
     * The very first slice skips the cooldown check. The timestamp only advances when something
     * was removed, so an empty pass does not start a cooldown.
     */
    private suspend fun performProgressiveSliceIfAllowed(): ProgressiveSliceResult =
        cleanupMutex.withLock {
            val nowMs = SystemClock.elapsedRealtime()
            if (lastProgressiveCleanupAtMs > 0L) {
                val elapsed = nowMs - lastProgressiveCleanupAtMs
                if (elapsed < PROGRESSIVE_COOLDOWN_MS) {
                    ProgressiveSliceResult(
                        removed = 0,
                        retryAfterMs = PROGRESSIVE_COOLDOWN_MS - elapsed
                    )
                } else {
                    val removed = removeOneSmallSlice()
                    if (removed > 0) lastProgressiveCleanupAtMs = nowMs
                    ProgressiveSliceResult(removed)
                }
            } else {
                val removed = removeOneSmallSlice()
                if (removed > 0) lastProgressiveCleanupAtMs = nowMs
                ProgressiveSliceResult(removed)
            }
        }

    /**
     * Budgets are smaller while playback is active. Indices 0 to 3 are per-cache entry counts;
     * slice 4 prunes expired entries instead. Starting from the saved index, it tries up to five
     * slices and stops at the first that removes anything. Example: at index 3, an empty cache 3
     * moves on to slice 4; if that prunes 2, it returns 2 and the next call starts at 0.
     */
    private fun removeOneSmallSlice(): Int {
        val budgets = if (
            PlaybackPriorityMode.isAnyPlaybackActive ||
            PlaybackPriorityMode.isActive()
        ) {
            intArrayOf(4, 4, 2, 2)
        } else {
            intArrayOf(8, 8, 4, 6)
        }
        repeat(5) {
            val slice = nextProgressiveSlice
            nextProgressiveSlice = (nextProgressiveSlice + 1) % 5
            // A failing cache counts as 0 removed and the rotation moves on.
            val removed = runCatching {
                when (slice) {
                    0 -> HoveredEpgCache.peekInstance()?.trimOldestMemoryEntries(budgets[0]) ?: 0
                    1 -> VodInfoCache.peekInstance()?.trimOldestMemoryEntries(budgets[1]) ?: 0
                    2 -> CategoryPreviewCache.peekInstance()?.trimOldestMemoryEntries(budgets[2]) ?: 0
                    3 -> DetailExtrasCache.peekInstance()?.trimOldestMemoryEntries(budgets[3]) ?: 0
                    else -> TmdbClient.pruneExpiredCaches()
                }
            }.getOrDefault(0)
            if (removed > 0) return removed
        }
        return 0
    }

    private suspend fun performEmergencyCleanupIfAllowed(context: Context) {
        cleanupMutex.withLock {
            val nowMs = SystemClock.elapsedRealtime()
            // 30 s cooldown. Setting lastProgressiveCleanupAtMs as well keeps progressive slices
            // away for two minutes after an emergency.
            if (lastEmergencyCleanupAtMs > 0L && nowMs - lastEmergencyCleanupAtMs < EMERGENCY_COOLDOWN_MS) {
                return
            }
            lastEmergencyCleanupAtMs = nowMs
            lastProgressiveCleanupAtMs = nowMs
            Log.i("EricTV.mem", "emergency-cleanup caches memoire (Coil inclus) elapsedMs=$nowMs")

            // Each clear is wrapped separately so one failure does not skip the rest.
            runCatching { HoveredEpgCache.peekInstance()?.clear() }
            runCatching { VodInfoCache.peekInstance()?.clearMemoryCache() }
            runCatching { CategoryPreviewCache.peekInstance()?.clear() }
            runCatching { DetailExtrasCache.peekInstance()?.clearMemoryOnly() }
            runCatching { WatchedStore.clearLegacyKeysCache() }
            runCatching { SportsChannelIndexHolder.clear() }
            runCatching { TmdbClient.pruneExpiredCaches() }
            // The image loader's memory cache is reached only when the application context is
            // EricTvInstallerApp.
            runCatching {
                (context.applicationContext as? EricTvInstallerApp)
                    ?.peekCreatedImageLoader()
                    ?.memoryCache
                    ?.clear()
            }
        }
    }

    /**
     * If ActivityManager is missing or getMemoryInfo throws, the system fields fall back to total
     * 0, available -1, threshold 0 and lowMemory false. The heap figures are always filled, with
     * used heap clamped to non-negative.
     */
    internal fun readSample(context: Context): PlaybackSafeMemorySample {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val info = ActivityManager.MemoryInfo()
        val systemAvailable = runCatching {
            activityManager?.getMemoryInfo(info)
            activityManager != null
        }.getOrDefault(false)

        val runtime = Runtime.getRuntime()
        val javaUsed = (runtime.totalMemory() - runtime.freeMemory()).coerceAtLeast(0L)
        return PlaybackSafeMemorySample(
            totalBytes = if (systemAvailable) info.totalMem else 0L,
            availableBytes = if (systemAvailable) info.availMem else -1L,
            thresholdBytes = if (systemAvailable) info.threshold else 0L,
            lowMemory = systemAvailable && info.lowMemory,
            heapUsedBytes = javaUsed,
            heapMaxBytes = runtime.maxMemory(),
            capturedAtMs = SystemClock.elapsedRealtime()
        )
    }

    private data class MemoryRequestBatch(
        val context: Context,
        val signal: PlaybackSafeMemorySignal,
        val containsPlaybackLaunch: Boolean
    )

    /**
     * retryAfterMs is nonzero only when the cooldown blocked the slice; it is the time left until
     * the cooldown ends.
     */
    private data class ProgressiveSliceResult(
        val removed: Int,
        val retryAfterMs: Long = 0L
    )
}
