/*
 * Decorates an extractor so that a stream's duration can grow while it plays. init wraps the
 * output: audio and video tracks pass through SampleTimeTrackOutput with the shared state, and the
 * delegate's seek map is stored, reported to the state and forwarded. After every read the state
 * may return a longer duration, which is republished as a TimeshiftGrownSeekMap over the stored
 * map. Seeks are reported to the state, and once continuations exist the target time is mapped
 * back inside the original duration.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.media3.common.C
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput

/**
 * Wraps an extractor: audio and video tracks go through [SampleTimeTrackOutput], the original
 * seek map is recorded in the state, and grown durations are republished as a
 * [TimeshiftGrownSeekMap].
 */
class TimeshiftGrowthExtractor(
    private val delegate: Extractor,
    private val state: TimeshiftGrowthState,
) : Extractor by delegate {
    /**
     * Stays null until the delegate publishes a seek map; no grown map can be published before
     * then.
     */
    private var originalSeekMap: SeekMap? = null
    /**
     * Kept so that read can republish seek maps outside init.
     */
    private var output: ExtractorOutput? = null

    override fun init(output: ExtractorOutput) {
        this.output = output
        delegate.init(object : ExtractorOutput by output {
            override fun track(id: Int, type: Int): TrackOutput {
                val track = output.track(id, type)
                // All other track types go straight to the real output.
                if (type != C.TRACK_TYPE_VIDEO && type != C.TRACK_TYPE_AUDIO) return track
                return SampleTimeTrackOutput(track, state)
            }

            override fun seekMap(seekMap: SeekMap) {
                originalSeekMap = seekMap
                state.noteOriginalSeekMap(seekMap.isSeekable, seekMap.durationUs)
                // Forwarded unchanged, so the player first sees the original duration.
                output.seekMap(seekMap)
            }
        })
    }

    override fun read(input: ExtractorInput, seekPosition: PositionHolder): Int {
        // The end-of-input flag passed to the state comes from this result.
        val result = delegate.read(input, seekPosition)
        // Republish a grown seek map when the state has a new duration to publish.
        val extendedDurationUs = state.takeDurationToPublishUs(
            result == Extractor.RESULT_END_OF_INPUT,
        )
        // A non-positive value means there is nothing to publish.
        if (extendedDurationUs > 0L) {
            val baseline = originalSeekMap
            val currentOutput = output
            // Both exist only after init has run and the delegate has published a seek map;
            // otherwise nothing is republished on this read.
            if (baseline != null && currentOutput != null) {
                currentOutput.seekMap(
                    TimeshiftGrownSeekMap(
                        baseline,
                        state.originalDurationUs,
                        extendedDurationUs,
                    ),
                )
            }
        }
        return result
    }

    override fun seek(position: Long, timeUs: Long) {
        // The state is told about the seek before the delegate repositions.
        state.noteSeek()
        delegate.seek(
            position,
            if (state.continuations > 0) {
                // With continuations, times past the original duration are brought inside it, the
                // same mapping TimeshiftGrownSeekMap uses for seek points.
                TimeshiftGrowthPolicy.seekTimeInsideOriginalUs(timeUs, state.originalDurationUs)
            } else {
                timeUs
            },
        )
    }
}
