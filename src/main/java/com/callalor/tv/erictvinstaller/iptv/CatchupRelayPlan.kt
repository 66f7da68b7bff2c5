package com.callalor.tv.erictvinstaller.iptv

/** Plan de relais : segments d'une variante HLS. */
internal class CatchupRelayPlan(
        val segments: List<CatchupHlsSegment>,
        val endList: Boolean,
    ) {
        init {
            require(segments.isNotEmpty()) { "plan sans segment" }
        }

        /** Durée source totale. */
        val totalDurationMs: Long = segments.last().startMs + segments.last().durationMs

        /** Le dernier segment commençant ≤ offset (le premier sinon). */
        fun firstSegmentIndexFor(offsetMs: Long): Int =
            segments
                .indexOfLast { it.startMs <= offsetMs }
                .coerceAtLeast(0)

        /** Offset média de départ du segment [index], borné aux index valides. */
        fun startOffsetMsOf(index: Int): Long = segments[index.coerceIn(0, segments.lastIndex)].startMs

        /** Début du premier segment qui commence après [offsetMs] ; `null` s'il n'y
         * en a pas. */
        fun nextSegmentStartMs(offsetMs: Long): Long? = segments.firstOrNull { it.startMs > offsetMs }?.startMs
    }
