package com.callalor.tv.erictvinstaller.iptv.remote

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Attend au plus [timeoutMs] le verrou — retourne false au lieu de suspendre à jamais si un
 * autre cycle le tient sans fin.
 */
suspend fun Mutex.lockWithin(timeoutMs: Long): Boolean =
    withTimeoutOrNull(timeoutMs) { lock() } != null

/**
 * [Mutex.withLock] à contrainte de durée, au point d'entrée : acquiert le verrou si possible en
 * moins de [timeoutMs], puis exécute [block] en relâchant toujours. Sinon, NE SUSPEND PAS —
 * [onSkipped] produit le résultat du cycle sauté (la durée d'attente en ms lui est passée).
 * Aucun appelant de ce wrapper ne se bloque sur un verrou qu'un cycle pendu tient sans fin.
 */
suspend fun <T> Mutex.withLockOrSkip(
    timeoutMs: Long,
    onSkipped: (waitedMs: Long) -> T,
    block: suspend () -> T,
): T {
    val startedNs = System.nanoTime()
    // On timeout the lock was never taken, so there is nothing to unlock. A wait of 5_000_000_000
    // ns reaches onSkipped as 5000 ms.
    if (!lockWithin(timeoutMs)) {
        return onSkipped((System.nanoTime() - startedNs) / 1_000_000L)
    }
    // unlock runs only after a successful acquire, even when block throws or is cancelled.
    return try {
        block()
    } finally {
        unlock()
    }
}
