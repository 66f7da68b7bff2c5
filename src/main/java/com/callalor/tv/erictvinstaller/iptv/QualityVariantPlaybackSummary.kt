package com.callalor.tv.erictvinstaller.iptv

/** Libellés et progression de lecture des variantes de qualité. */
data class QualityVariantPlaybackSummary(
    val labels: Map<Int, String> = emptyMap(),
    val progress: Map<Int, Float> = emptyMap()
)
