/*
 * Passes track and endTracks straight to the wrapped output, and checks each seek map with
 * ExoCatchupPolicy before forwarding it. An implausible seek map is logged through the extractor's
 * trace and replaced by an unseekable map with an unset duration.
 */
package com.callalor.tv.erictvinstaller.iptv.exots

import androidx.media3.common.C
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput

import com.callalor.tv.erictvinstaller.iptv.ExoCatchupPolicy

/**
 * Enveloppe du [ExtractorOutput] : remplace le SeekMap par un SeekMap non seekable
 * si la durée lue est implausible (catchup).
 */
internal class SeekResetExtractorOutput(
    private val output: ExtractorOutput,
    private val extractor: SeekResetExtractor,
) : ExtractorOutput {

    override fun track(id: Int, type: Int): TrackOutput = output.track(id, type)

    override fun endTracks() = output.endTracks()

    override fun seekMap(seekMap: SeekMap) {
        val implausible = ExoCatchupPolicy.tsDurationImplausible(
            seekMap.isSeekable,
            seekMap.durationUs,
        )
        if (implausible) {
            extractor.trace(
                "EXO_CATCHUP_DUREE_ECARTEE duree_lue_s=${seekMap.durationUs / 1_000_000L}",
            )
        }
        // Downstream then sees no duration and no seeking for this stream, instead of the
        // implausible length.
        output.seekMap(if (implausible) SeekMap.Unseekable(C.TIME_UNSET) else seekMap)
    }
}
