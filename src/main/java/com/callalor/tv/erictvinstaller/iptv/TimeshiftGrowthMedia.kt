/*
 * Builds an ExtractorsFactory that delegates both creation methods to the base factory and wraps
 * at most one extractor per array, the first whose underlying implementation is a TsExtractor, in
 * a TimeshiftGrowthExtractor sharing the given state. Order and all other extractors are kept.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.net.Uri
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.ts.TsExtractor

/**
 * Wraps an ExtractorsFactory so that the first extractor whose underlying implementation is a
 * [TsExtractor] is wrapped in a [TimeshiftGrowthExtractor].
 */
fun timeshiftGrowthExtractorsFactory(
    base: ExtractorsFactory,
    state: TimeshiftGrowthState,
): ExtractorsFactory = object : ExtractorsFactory {
    override fun createExtractors(): Array<Extractor> =
        wrap(base.createExtractors())

    override fun createExtractors(
        uri: Uri,
        responseHeaders: Map<String, List<String>>,
    ): Array<Extractor> =
        wrap(base.createExtractors(uri, responseHeaders))

    private fun wrap(extractors: Array<Extractor>): Array<Extractor> {
        // Ensures a single growth wrapper per array, so only one extractor drives the shared
        // state.
        var wrapped = false
        return extractors.map { extractor ->
            if (
                !wrapped &&
                extractor.underlyingImplementation is TsExtractor
            ) {
                wrapped = true
                TimeshiftGrowthExtractor(extractor, state)
            } else {
                // Non-TS extractors and any later TS extractor are returned as they are.
                extractor
            }
        }.toTypedArray()
    }
}
