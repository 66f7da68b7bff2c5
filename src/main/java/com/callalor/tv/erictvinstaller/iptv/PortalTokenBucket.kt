package com.callalor.tv.erictvinstaller.iptv

import android.util.Log
import java.util.Locale

/**
 * Seau à jetons anti-rafale pour les requêtes portail / Xtream.
 *
 * - 1 jeton = 1 requête ; recharge d'un jeton toutes les [REFILL_INTERVAL_MS], max [CAPACITY].
 * - Les requêtes normales laissent [PRIORITY_RESERVE] jetons aux requêtes prioritaires.
 * - HTTP 429 : [markRateLimited] vide le seau et bloque toutes les voies pendant la durée donnée.
 *
 * [acquireBlocking] bloque le thread appelant jusqu'à obtenir un jeton ; si [maxWaitMs] expire,
 * le jeton est pris de force (solde possiblement négatif) et journalisé.
 * [tryAcquireBlocking] renvoie false si aucun jeton n'est obtenu avant [maxWaitMs].
 */
object PortalTokenBucket {
    private const val LOG_TAG = "EricTV.bucket"

    /** Capacité totale du seau. */
    private const val CAPACITY = 30.0

    /** Jetons disponibles pour les requêtes normales (hors réserve prioritaire). */
    private const val NORMAL_CAPACITY = 25.0

    /** Jetons réservés aux requêtes prioritaires. */
    private const val PRIORITY_RESERVE = 5.0

    /** Intervalle de recharge d'un jeton. */
    private const val REFILL_INTERVAL_MS = 3_000L

    /**
     * That is 1/3000 token per ms, so an empty bucket refills to 30 in 90 s.
     */
    private const val REFILL_PER_MS = 1.0 / REFILL_INTERVAL_MS

    /** Pause par défaut après un 429 (0 = aucune). */
    private const val RATE_LIMITED_COOLDOWN_MS = 0L

    /** Tranche de sommeil max entre deux vérifications. */
    private const val MAX_SLEEP_SLICE_MS = 500L

    private val lock = Any()
    @Volatile private var tokens = CAPACITY
    @Volatile private var lastRefillAtMs = System.currentTimeMillis()
    @Volatile private var rateLimitedUntilMs = 0L

    val refillIntervalMs: Long get() = REFILL_INTERVAL_MS
    val bucketCapacity: Double get() = CAPACITY
    val normalBucketCapacity: Double get() = NORMAL_CAPACITY
    val priorityReserve: Double get() = PRIORITY_RESERVE

    private fun refillLocked() {
        val now = System.currentTimeMillis()
        // If the clock moved backwards, elapsed clamps to 0 and no tokens are added.
        val elapsed = (now - lastRefillAtMs).coerceAtLeast(0L)
        if (elapsed <= 0L) return
        tokens = (tokens + elapsed.toDouble() * REFILL_PER_MS).coerceAtMost(CAPACITY)
        lastRefillAtMs = now
    }

    /**
     * Réserve un jeton en bloquant jusqu'à [maxWaitMs] ; au-delà, le jeton est pris de force.
     * @param priority true = peut puiser dans [PRIORITY_RESERVE].
     */
    fun acquireBlocking(maxWaitMs: Long = MAX_WAIT_MS_DEFAULT, priority: Boolean = false, reason: String = "unknown") {
        val waitStartMs = System.currentTimeMillis()
        val deadline = waitStartMs + maxWaitMs.coerceAtLeast(0L)
        while (true) {
            val waitMs = synchronized(lock) {
                val now = System.currentTimeMillis()
                val cooldownLeft = (rateLimitedUntilMs - now).coerceAtLeast(0L)
                if (cooldownLeft > 0L) {
                    cooldownLeft.coerceAtMost((deadline - now).coerceAtLeast(0L))
                } else {
                    refillLocked()
                    // A normal request needs 6 tokens to take one, so 5 always stay for priority
                    // callers. A priority request needs just 1. NORMAL_CAPACITY is only reported
                    // and never enforced.
                    val minTokens = (if (priority) 0.0 else PRIORITY_RESERVE) + 1.0
                    if (tokens >= minTokens) {
                        tokens -= 1.0
                        // MIN_VALUE marks success; real waits are never negative, so it cannot
                        // collide.
                        return@synchronized Long.MIN_VALUE
                    }
                    val needed = minTokens - tokens
                    ((needed / REFILL_PER_MS).toLong()).coerceAtLeast(50L)
                        .coerceAtMost((deadline - now).coerceAtLeast(0L))
                }
            }
            if (waitMs == Long.MIN_VALUE) {
                return
            }
            // The deadline is checked after one locked attempt, so maxWaitMs = 0 still gets one
            // try.
            if (System.currentTimeMillis() >= deadline) break
            // An interrupt is swallowed here and does not end the wait.
            runCatching { Thread.sleep(waitMs.coerceAtMost(MAX_SLEEP_SLICE_MS)) }
        }
        // Attente expirée : le jeton est pris de force.
        val tokensBefore: Double
        val tokensAfter: Double
        synchronized(lock) {
            refillLocked()
            tokensBefore = tokens
            // A forced take ignores any cooldown and can push the balance below zero. Later
            // callers then wait for that debt to refill as well.
            tokens -= 1.0
            tokensAfter = tokens
        }
        runCatching {
            // Only the part of reason before the first '/' is logged, cut to 32 characters.
            val who = reason.substringBefore('/').take(32)
            val waited = System.currentTimeMillis() - waitStartMs
            Log.i(
                LOG_TAG,
                "PORTAL_TOKEN_FORCED qui=$who prioritaire=$priority " +
                    "attente_ms=$waited avant=${"%.1f".format(Locale.US, tokensBefore)} " +
                    "solde=${"%.1f".format(Locale.US, tokensAfter)}",
            )
        }
    }

    /** Comme [acquireBlocking], mais renvoie false si aucun jeton n'est obtenu avant [maxWaitMs]. */
    fun tryAcquireBlocking(maxWaitMs: Long, priority: Boolean = false): Boolean {
        val deadline = System.currentTimeMillis() + maxWaitMs.coerceAtLeast(0L)
        while (true) {
            val waitMs = synchronized(lock) {
                val now = System.currentTimeMillis()
                val cooldownLeft = (rateLimitedUntilMs - now).coerceAtLeast(0L)
                if (cooldownLeft > 0L) {
                    cooldownLeft.coerceAtMost((deadline - now).coerceAtLeast(0L))
                } else {
                    refillLocked()
                    val minTokens = (if (priority) 0.0 else PRIORITY_RESERVE) + 1.0
                    if (tokens >= minTokens) {
                        tokens -= 1.0
                        return@synchronized Long.MIN_VALUE
                    }
                    val needed = minTokens - tokens
                    ((needed / REFILL_PER_MS).toLong()).coerceAtLeast(50L)
                        .coerceAtMost((deadline - now).coerceAtLeast(0L))
                }
            }
            if (waitMs == Long.MIN_VALUE) {
                return true
            }
            if (System.currentTimeMillis() >= deadline) return false
            runCatching { Thread.sleep(waitMs.coerceAtMost(MAX_SLEEP_SLICE_MS)) }
        }
    }

    /** HTTP 429 portail : purge le seau et met une pause stricte sur toutes les voies. */
    fun markRateLimited(durationMs: Long = RATE_LIMITED_COOLDOWN_MS) {
        // With the default duration of 0, calling this without an argument does nothing.
        if (durationMs <= 0L) {
            return
        }
        synchronized(lock) {
            val until = System.currentTimeMillis() + durationMs.coerceAtLeast(0L)
            tokens = 0.0
            // Moving the refill clock to the end of the pause makes elapsed time clamp to 0 until
            // then, so no tokens build up during the pause. Afterwards they come back at one per 3
            // s.
            lastRefillAtMs = until
            // maxOf keeps a longer pause already in force.
            rateLimitedUntilMs = maxOf(rateLimitedUntilMs, until)
        }
    }

    fun isRateLimited(): Boolean = synchronized(lock) {
        System.currentTimeMillis() < rateLimitedUntilMs
    }

    fun availableTokens(): Double = synchronized(lock) {
        refillLocked()
        tokens
    }

    fun snapshot(): String = synchronized(lock) {
        refillLocked()
        val now = System.currentTimeMillis()
        // Whole seconds, rounded down.
        val cooldownLeft = (rateLimitedUntilMs - now).coerceAtLeast(0L) / 1000L
        "tokens=${"%.1f".format(tokens)}/${"%.0f".format(bucketCapacity)} " +
            "normal=${"%.0f".format(normalBucketCapacity)} reserve=${"%.0f".format(priorityReserve)} " +
            "cooldownLeftS=$cooldownLeft"
    }

    private const val MAX_WAIT_MS_DEFAULT = 30_000L
}
