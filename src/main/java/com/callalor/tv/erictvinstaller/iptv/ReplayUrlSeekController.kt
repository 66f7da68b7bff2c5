/*
 * Debounces replay URL seeks so that only the newest scheduled request commits, after its debounce
 * delay and at least minIntervalMs after the previous commit. Each schedule or cancel raises a
 * generation counter, and a launched job commits only if its ticket still matches the active
 * generation. A commit marks loading, anchors the target with lockMs, records the commit time and
 * then calls commit.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Planifie les seeks URL replay : debounce, puis un seul commit pour la dernière demande,
 * espacé d'au moins minIntervalMs du commit précédent.
 */
internal class ReplayUrlSeekController(
    private val scope: CoroutineScope,
) {
    private var commitJob: Job? = null
    private var generation: Int = 0
    private var activeGeneration: Int = 0
    private var lastCommitAtMs: Long = 0L

    fun cancelPending(reason: String) {
        commitJob?.cancel()
        commitJob = null
        generation += 1
        activeGeneration = generation
    }

    fun reset(reason: String) {
        cancelPending(reason)
        lastCommitAtMs = 0L
    }

    fun schedule(request: ReplayUrlSeekRequest) {
        generation += 1
        val ticket = generation
        activeGeneration = ticket
        commitJob?.cancel()
        commitJob =
            scope.launch {
                if (request.debounceMs > 0L) {
                    delay(request.debounceMs)
                }
                // With minIntervalMs 1500 and the last commit 400 ms ago, the job waits 1100 ms.
                // After reset, lastCommitAtMs is 0, so there is no wait.
                val waitMs =
                    (request.minIntervalMs - (System.currentTimeMillis() - lastCommitAtMs)).coerceAtLeast(0L)
                if (waitMs > 0L) {
                    delay(waitMs)
                }
                if (!isActive || ticket != activeGeneration) return@launch
                request.markLoading()
                request.anchor(request.targetPositionMs, request.lockMs)
                lastCommitAtMs = System.currentTimeMillis()
                request.commit(request.targetPositionMs)
            }
    }
}
