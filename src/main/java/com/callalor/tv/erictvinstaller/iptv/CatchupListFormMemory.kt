package com.callalor.tv.erictvinstaller.iptv

import java.util.concurrent.ConcurrentHashMap

/**
 * Mémoire, par portail, du refus de liste (HTTP 405) en catch-up. Persistance
 * uniquement en mémoire.
 */
internal object CatchupListFormMemory {
        private val refusedAtMs = ConcurrentHashMap<String, Long>()

        /** Horloge monotone (JVM). */
        private fun monotonicNowMs(): Long = System.nanoTime() / 1_000_000L

        /**
         * @return `true` si c'est un NOUVEAU refus de ce portail (absent de la
         * mémoire, ou refus précédent déjà expiré).
         */
        fun noteRefused(
            url: String,
            nowMs: Long = monotonicNowMs(),
        ): Boolean {
            val host = CatchupListFormPolicy.portalHost(url) ?: return false
            val previous = refusedAtMs.put(host, nowMs)
            return !CatchupListFormPolicy.refusalActive(previous, nowMs)
        }

        fun isRefused(
            url: String,
            nowMs: Long = monotonicNowMs(),
        ): Boolean {
            val host = CatchupListFormPolicy.portalHost(url) ?: return false
            return CatchupListFormPolicy.refusalActive(refusedAtMs[host], nowMs)
        }

        fun resetForTests() {
            refusedAtMs.clear()
        }
    }
