/*
 * Carries optional extras, a confidence and candidate ids, which default to null, NONE and an
 * empty list.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class SharedTmdbExtrasResolution(
    val extras: TmdbClient.TmdbExtras? = null,
    val confidence: TmdbResolveConfidence = TmdbResolveConfidence.NONE,
    val candidateIds: List<Int> = emptyList(),
)
