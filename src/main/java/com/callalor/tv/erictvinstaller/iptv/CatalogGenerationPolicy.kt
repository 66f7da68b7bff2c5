package com.callalor.tv.erictvinstaller.iptv

/**
 * Invariants mémoire d'une révision : aucun lecteur ne voit un writer actif ou
 * épuisé, et le plateau de deux commits ne saute ni ne revient en arrière.
 */
internal class CatalogGenerationPolicy {
    private var activeWriters = 0
    private var lastIssued = 0L

    @Synchronized
    fun visibleRevision(persisted: Long, legacyScopedSync: Long): Long =
        if (activeWriters > 0) 0L else
            maxOf(lastIssued, persisted, legacyScopedSync).coerceAtLeast(0L)

    @Synchronized
    fun begin(persisted: Long, legacyScopedSync: Long): Long {
        val next = next(persisted, legacyScopedSync)
        activeWriters++
        return next
    }

    @Synchronized
    fun finish(persisted: Long, legacyScopedSync: Long): Long {
        // A finish without a matching begin throws.
        check(activeWriters > 0)
        activeWriters--
        return next(persisted, legacyScopedSync)
    }

    private fun next(persisted: Long, legacyScopedSync: Long): Long {
        // For example, lastIssued 4 and persisted 7 give 8, so revisions never repeat or go
        // backwards.
        val current = maxOf(lastIssued, persisted, legacyScopedSync, 0L)
        check(current < Long.MAX_VALUE) { "Catalogue revision exhausted" }
        lastIssued = current + 1L
        return lastIssued
    }
}
