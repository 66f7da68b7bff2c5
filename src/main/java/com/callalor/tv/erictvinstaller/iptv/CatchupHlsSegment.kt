package com.callalor.tv.erictvinstaller.iptv

/** Un segment du plan source, avec sa position cumulée dans le média. */
internal data class CatchupHlsSegment(
        val index: Int,
        val url: String,
        val durationMs: Long,
        val startMs: Long,
    )
