/*
 * Builds the HLS chunk extractor for each segment. A TsExtractor backed by
 * FieldPairTsPayloadReaderFactory is built first and used to sniff the segment. If it recognizes a
 * transport stream, it is wrapped in BundledHlsMediaChunkExtractor; otherwise the whole request
 * goes to DefaultHlsExtractorFactory. The sniffing input's peek position is reset on every exit
 * from the sniff, so whichever extractor follows reads from the start of the peeked data.
 */
package com.callalor.tv.erictvinstaller.iptv.exots

import android.net.Uri
import android.util.Log

import androidx.media3.common.Format
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.hls.BundledHlsMediaChunkExtractor
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory
import androidx.media3.exoplayer.hls.HlsExtractorFactory
import androidx.media3.exoplayer.hls.HlsMediaChunkExtractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ts.TsExtractor

import java.io.EOFException

/**
 * Extracteur HLS avec [FieldPairTsPayloadReaderFactory] (pair de field H.264) pour les segments TS ;
 * les autres segments passent par [DefaultHlsExtractorFactory].
 */
internal class FieldPairHlsExtractorFactory(
    private val tsFlags: Int,
    private val catchup: Boolean,
) : HlsExtractorFactory {

    /**
     * This is the fallback for any segment the sniff rejects.
     */
    private val delegate = DefaultHlsExtractorFactory()

    override fun createExtractor(
        uri: Uri,
        format: Format,
        muxedCaptionFormats: List<Format>?,
        timestampAdjuster: TimestampAdjuster,
        responseHeaders: Map<String, List<String>>,
        sniffingExtractorInput: ExtractorInput,
        playerId: PlayerId,
    ): HlsMediaChunkExtractor {
        // A new TsExtractor and payload reader factory are made on each call, so each one gets its
        // own PtsJumpCorrector from the factory's default argument and none is shared between
        // segments.
        val tsExtractor = TsExtractor(
            /* mode= */ TsExtractor.MODE_HLS,
            timestampAdjuster,
            FieldPairTsPayloadReaderFactory(tsFlags, catchup),
        )
        val sniffed = try {
            tsExtractor.sniff(sniffingExtractorInput)
                .also { sniffingExtractorInput.resetPeekPosition() }
        } catch (_: EOFException) {
            // Données insuffisantes pour confirmer le TS.
            sniffingExtractorInput.resetPeekPosition()
            // An EOFException counts as not TS, so a short segment falls through to the default
            // factory instead of failing.
            false
        } catch (t: Throwable) {
            // Ne jamais laisser la position de peek empoisonner l'extraction qui suit.
            sniffingExtractorInput.resetPeekPosition()
            throw t
        }
        Log.i(
            "EricTV.Vlc",
            "EXO_HLS_EXTRACTOR ts=$sniffed mime=${format.sampleMimeType} codecs=${format.codecs}",
        )
        return if (sniffed) {
            BundledHlsMediaChunkExtractor(tsExtractor, format, timestampAdjuster)
        } else {
            // Non-TS : chemin standard.
            delegate.createExtractor(
                uri,
                format,
                muxedCaptionFormats,
                timestampAdjuster,
                responseHeaders,
                sniffingExtractorInput,
                playerId,
            )
        }
    }
}
