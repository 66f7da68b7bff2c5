/*
 * Keeps a running total of dropped video buffers: live decoder counters are read on demand, and a
 * disabled one has its last count folded into a fixed sum. Every change swaps in a whole new
 * State, so total() always reads one consistent snapshot.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.media3.exoplayer.DecoderCounters

/**
 * Somme cumulative des frames vidéo droppées sur tous les decoders, y compris
 * ceux déjà désactivés.
 */
class ExoDroppedFrameCount {
    @Volatile
    private var state = State(0L, emptyList())

    fun onVideoEnabled(counters: DecoderCounters) {
        val snap = state
        // Identity check makes a repeated enable of the same counters a no-op, so it is never
        // counted twice.
        if (snap.live.any { it === counters }) return
        state = State(snap.finished, snap.live + counters)
    }

    fun onVideoDisabled(counters: DecoderCounters) {
        val snap = state
        if (snap.live.none { it === counters }) return
        state = State(
            snap.finished + read(counters),
            snap.live.filterNot { it === counters },
        )
    }

    fun total(): Long {
        val snap = state
        return snap.finished + snap.live.sumOf { read(it) }
    }

    private fun read(counters: DecoderCounters): Long {
        counters.ensureUpdated()
        return counters.droppedBufferCount.toLong().coerceAtLeast(0L)
    }

    private class State(
        val finished: Long,
        val live: List<DecoderCounters>,
    )
}
