package com.callalor.tv.erictvinstaller.iptv

import androidx.media3.extractor.TrackOutput

/** An audio or video track of a growing TS: each sample's time goes to the state, then on. */
class SampleTimeTrackOutput(
    private val delegate: TrackOutput,
    private val state: TimeshiftGrowthState,
) : TrackOutput by delegate {
    override fun sampleMetadata(
        timeUs: Long,
        flags: Int,
        size: Int,
        offset: Int,
        cryptoData: TrackOutput.CryptoData?,
    ) {
        state.noteSampleTimeUs(timeUs)
        delegate.sampleMetadata(timeUs, flags, size, offset, cryptoData)
    }
}
