/*
 * Wraps another audio sink, forwarding every call, and adds one to a shared counter each time the
 * delegate accepts a buffer. When pcmOnly is set, any format whose sample MIME type is not raw
 * audio is reported unsupported before the delegate is asked.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong

/** Forwards to an [AudioSink] and counts the buffers it accepts; can restrict input to PCM. */
class LiveAudioSink(
    delegate: AudioSink,
    private val playedBuffers: AtomicLong,
    private val pcmOnly: Boolean,
) : ForwardingAudioSink(delegate) {
    private fun isPcm(format: Format): Boolean =
        MimeTypes.AUDIO_RAW == format.sampleMimeType

    override fun supportsFormat(format: Format): Boolean =
        (!pcmOnly || isPcm(format)) && super.supportsFormat(format)

    override fun getFormatSupport(format: Format): Int {
        if (pcmOnly && !isPcm(format)) return AudioSink.SINK_FORMAT_UNSUPPORTED
        return super.getFormatSupport(format)
    }

    override fun handleBuffer(
        buffer: ByteBuffer,
        presentationTimeUs: Long,
        encodedAccessUnitCount: Int,
    ): Boolean {
        // A false result means the sink did not take all of the buffer and it will be offered
        // again, so only the accepting call is counted.
        val consumed = super.handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount)
        if (consumed) {
            playedBuffers.incrementAndGet()
        }
        return consumed
    }
}
