/*
 * Chooses the elementary stream reader for each PMT stream type. The audio and video types listed
 * here get a media3 reader wrapped in JumpTolerantPesReader, and all of these share one
 * PtsJumpCorrector. Other types, and the initial readers, come from DefaultTsPayloadReaderFactory
 * with the same flags. For H.264, the choice between H264Reader and FieldPairH264Reader is made
 * each time a reader is created, by reading ExoLivePolicy at that moment. onExtractorSeek resets
 * the shared corrector for a seek.
 */
package com.callalor.tv.erictvinstaller.iptv.exots

import android.util.SparseArray

import androidx.annotation.OptIn
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.ts.Ac3Reader
import androidx.media3.extractor.ts.Ac4Reader
import androidx.media3.extractor.ts.AdtsReader
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.extractor.ts.ElementaryStreamReader
import androidx.media3.extractor.ts.H262Reader
import androidx.media3.extractor.ts.H264Reader
import androidx.media3.extractor.ts.H265Reader
import androidx.media3.extractor.ts.LatmReader
import androidx.media3.extractor.ts.MpegAudioReader
import androidx.media3.extractor.ts.SeiReader
import androidx.media3.extractor.ts.TsPayloadReader

import com.callalor.tv.erictvinstaller.iptv.ExoLivePolicy

/**
 * Factory de lecteurs PES : les flux audio/vidéo gérés ici sont enveloppés dans
 * [JumpTolerantPesReader] ; pour H.264 (type 0x1B), [FieldPairH264Reader] remplace
 * [H264Reader] quand [ExoLivePolicy.liveTsFieldPairsEnabled] est vrai.
 *
 * Le toggle est lu à la création du lecteur H.264.
 */
@OptIn(UnstableApi::class)
internal class FieldPairTsPayloadReaderFactory(
    private val flags: Int,
    catchup: Boolean,
    private val corrector: PtsJumpCorrector = PtsJumpCorrector(catchup),
) : TsPayloadReader.Factory {

    /**
     * The delegate gets the same flags, so delegated stream types honor the same ignore and
     * detection options.
     */
    private val delegate = DefaultTsPayloadReaderFactory(flags)

    /**
     * Every wrapped reader holds this one corrector, so a single call covers all streams.
     */
    fun onExtractorSeek() {
        corrector.resetForSeek()
    }

    /**
     * Returns true when any bit of flag is also set in flags; for example, with
     * FLAG_IGNORE_H264_STREAM set, the H.264 branch yields null.
     */
    private fun isSet(flag: Int): Boolean = (flag and flags) != 0

    override fun createInitialPayloadReaders(): SparseArray<TsPayloadReader> =
        delegate.createInitialPayloadReaders()

    /**
     * The tag names the stream kind and is passed to JumpTolerantPesReader along with the shared
     * corrector.
     */
    private fun pes(tag: String, reader: ElementaryStreamReader): TsPayloadReader =
        JumpTolerantPesReader(reader, corrector, tag)

    override fun createPayloadReader(streamType: Int, esInfo: TsPayloadReader.EsInfo): TsPayloadReader? =
        when (streamType) {
            // H.264
            0x1B -> {
                // Returning null makes the extractor skip this stream, as the default factory does
                // under the same flag.
                if (isSet(DefaultTsPayloadReaderFactory.FLAG_IGNORE_H264_STREAM)) {
                    null
                } else if (!ExoLivePolicy.liveTsFieldPairsEnabled()) {
                    pes("h264", H264Reader(
                        SeiReader(emptyList(), MimeTypes.VIDEO_MP2T),
                        isSet(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES),
                        isSet(DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS),
                        MimeTypes.VIDEO_MP2T,
                    ))
                } else {
                    // The field pairing option is also read from ExoLivePolicy at creation time,
                    // so a change applies only to readers created afterward.
                    pes("h264", FieldPairH264Reader(
                        SeiReader(emptyList(), MimeTypes.VIDEO_MP2T),
                        isSet(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES),
                        isSet(DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS),
                        ExoLivePolicy.liveTsPairFields(),
                        MimeTypes.VIDEO_MP2T,
                    ))
                }
            }
            // MPEG audio (MPA, MPA LSF)
            0x03,
            0x04,
            ->
                pes("mpa", MpegAudioReader(esInfo.language, esInfo.roleFlags, MimeTypes.VIDEO_MP2T))

            // AAC ADTS
            0x0F -> {
                // Both AAC forms, ADTS here and LATM below, follow the ignore flag; MPEG audio,
                // AC-3 and AC-4 have no such check.
                if (isSet(DefaultTsPayloadReaderFactory.FLAG_IGNORE_AAC_STREAM)) null
                else pes("aac", AdtsReader(false, esInfo.language, esInfo.roleFlags, MimeTypes.VIDEO_MP2T))
            }

            // AAC LATM
            0x11 -> {
                if (isSet(DefaultTsPayloadReaderFactory.FLAG_IGNORE_AAC_STREAM)) null
                else pes("latm", LatmReader(esInfo.language, esInfo.roleFlags, MimeTypes.VIDEO_MP2T))
            }
            // AC-3, E-AC-3
            0x81,
            0x87,
            ->
                pes("ac3", Ac3Reader(esInfo.language, esInfo.roleFlags, MimeTypes.VIDEO_MP2T))

            // AC-4
            0xAC ->
                pes("ac4", Ac4Reader(esInfo.language, esInfo.roleFlags, MimeTypes.VIDEO_MP2T))
            // H.265
            0x24 ->
                pes("h265", H265Reader(
                    SeiReader(emptyList(), MimeTypes.VIDEO_MP2T),
                    MimeTypes.VIDEO_MP2T,
                ))
            // MPEG-2 vidéo (H.262, y compris le type 0x80)
            0x02,
            0x80,
            ->
                pes("mpeg2", H262Reader(MimeTypes.VIDEO_MP2T))
            // Types non gérés ici : délégués tels quels.
            else -> delegate.createPayloadReader(streamType, esInfo)
        }
}
