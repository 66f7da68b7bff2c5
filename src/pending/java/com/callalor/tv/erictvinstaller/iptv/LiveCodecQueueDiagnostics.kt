/*
 * Wraps every MediaCodec adapter made through a wrapped factory so that, while a report capture is
 * open, sample input buffers queued and output buffers dequeued are counted and logged as
 * codec_queue lines. Three shared values drive it: an active flag that every hook checks, a
 * generation number that each adapter compares on its first counted event to reset its own
 * counters, and a set of adapters that joined the current capture. beginReportCapture must come
 * first for anything to be counted or logged. endReportCapture clears the flag and then makes each
 * joined adapter log a final capture_end line. Reports also go out after five seconds of activity,
 * on flush and on release.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Bundle
import android.os.Handler
import android.os.PersistableBundle
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import androidx.media3.decoder.CryptoInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import java.nio.ByteBuffer
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Adb-logged queue diagnostics comparing MediaCodec queued input with dequeued output buffers.
 * Filter with `adb logcat -s EricTV.CodecDiag:I`.
 *
 * Logs only between [beginReportCapture] and [endReportCapture]; nothing is logged otherwise.
 */
object LiveCodecQueueDiagnostics {
    const val TAG = "EricTV.CodecDiag"

    /**
     * This is the minimum gap between interval reports. It is checked only when a sample is
     * counted, so an idle codec logs nothing until its next input or output.
     */
    private const val REPORT_INTERVAL_MS = 5_000L
    /**
     * Sentinel for an unknown timestamp or step. It is logged as is, so a report shows
     * Long.MIN_VALUE when no sample has been seen since the last reset.
     */
    private const val NO_PTS = Long.MIN_VALUE
    /**
     * The shared generation starts at zero and only increases, so an adapter holding this value
     * never matches it before its first counted event.
     */
    private const val NO_CAPTURE_GENERATION = -1L

    private val reportCaptureActive = AtomicBoolean(false)
    /**
     * Bumped on each begin. Adapters compare it with their own copy to detect a new capture and
     * reset their counters.
     */
    private val reportCaptureGeneration = AtomicLong(0L)
    /**
     * Holds adapters that have counted something in the current capture. The copy-on-write set
     * lets adapters add or remove themselves while endReportCapture iterates it.
     */
    private val trackingAdapters = CopyOnWriteArraySet<TrackingAdapter>()

    /** Starts a new stats session (and logs a marker). No-op if already active. */
    @Synchronized
    fun beginReportCapture() {
        // A second begin while already active does not bump the generation, so joined adapters
        // keep their counts.
        if (reportCaptureActive.get()) return
        trackingAdapters.clear()
        reportCaptureGeneration.incrementAndGet()
        // The flag is set after the generation bump, so an adapter that sees the capture active
        // also reads the new generation and resets.
        reportCaptureActive.set(true)
        Log.i(TAG, "report_capture phase=start")
    }

    @Synchronized
    fun endReportCapture() {
        // getAndSet makes a repeated end a no-op. The flag drops before the final reports, which
        // report writes regardless of the flag.
        if (!reportCaptureActive.getAndSet(false)) return
        // Adapters that counted nothing in this capture are not in the set and log no capture_end
        // line.
        trackingAdapters.forEach { it.endCapture() }
        trackingAdapters.clear()
        Log.i(TAG, "report_capture phase=end")
    }

    fun logVideoDecoder(name: String, initializationDurationMs: Long) {
        if (!reportCaptureActive.get()) return
        val line =
            buildString {
                append("video_decoder")
                append(" name=").append(name)
                append(" init_ms=").append(initializationDurationMs)
            }
        Log.i(TAG, line)
    }

    fun logVideoFormat(
        mime: String,
        codec: String,
        width: Int,
        height: Int,
        fps: Float,
        bitrate: Int,
    ) {
        if (!reportCaptureActive.get()) return
        val line =
            buildString {
                append("video_format")
                append(" mime=").append(mime)
                append(" codec=").append(codec)
                append(" size=").append(width).append('x').append(height)
                append(" fps=").append(fps)
                append(" bitrate=").append(bitrate)
            }
        Log.i(TAG, line)
    }

    fun logVideoCodecError(error: Exception) {
        if (!reportCaptureActive.get()) return
        val line =
            buildString {
                append("video_codec_error")
                append(" type=").append(error.javaClass.simpleName)
                // The message is cut to 160 characters, and a null message is written as the text
                // null.
                append(" detail=").append(error.message?.take(160))
            }
        Log.w(TAG, line)
    }

    /**
     * Only adapters created through the returned factory are tracked. The wrapped factory still
     * builds the real codec adapter.
     */
    fun wrap(factory: MediaCodecAdapter.Factory): MediaCodecAdapter.Factory =
        object : MediaCodecAdapter.Factory {
            override fun createAdapter(
                configuration: MediaCodecAdapter.Configuration,
            ): MediaCodecAdapter =
                TrackingAdapter(factory.createAdapter(configuration))
        }

    private class TrackingAdapter(
        private val delegate: MediaCodecAdapter,
    ) : MediaCodecAdapter {
        /**
         * Reset when the adapter joins a capture, so elapsed_s counts from that moment rather than
         * from construction.
         */
        private var startedAtMs = SystemClock.elapsedRealtime()
        private var lastReportAtMs = startedAtMs
        private var activeCaptureGeneration = NO_CAPTURE_GENERATION
        private var queuedTotal = 0L
        private var outputTotal = 0L
        private var queuedSinceReport = 0L
        private var outputSinceReport = 0L
        /**
         * Holds the highest queued-minus-output difference seen. It is updated only when input is
         * queued.
         */
        private var peakPending = 0L

        private var lastInputPtsUs = NO_PTS
        private var lastOutputPtsUs = NO_PTS
        private var lastInputStepMs = NO_PTS
        private var lastOutputStepMs = NO_PTS

        override fun queueInputBuffer(
            index: Int,
            offset: Int,
            size: Int,
            presentationTimeUs: Long,
            flags: Int,
        ) {
            // The real queue call runs first, so an exception from the codec skips the counting.
            delegate.queueInputBuffer(index, offset, size, presentationTimeUs, flags)
            if (!reportCaptureActive.get()) return
            // Empty buffers and codec-config or end-of-stream buffers are not counted as access
            // units.
            if (isSample(size, flags)) {
                onInputQueued(presentationTimeUs)
            }
        }

        override fun queueSecureInputBuffer(
            index: Int,
            offset: Int,
            cryptoInfo: CryptoInfo,
            presentationTimeUs: Long,
            flags: Int,
        ) {
            delegate.queueSecureInputBuffer(index, offset, cryptoInfo, presentationTimeUs, flags)
            if (!reportCaptureActive.get()) return
            // There is no size here, so every secure buffer that is not config or end-of-stream
            // counts.
            if (!isCodecConfigOrEos(flags)) {
                onInputQueued(presentationTimeUs)
            }
        }

        override fun dequeueOutputBufferIndex(bufferInfo: MediaCodec.BufferInfo): Int {
            val index = delegate.dequeueOutputBufferIndex(bufferInfo)
            if (!reportCaptureActive.get()) return index
            // Negative indices are MediaCodec status codes, not buffers. Only non-empty sample
            // buffers count as output.
            if (index >= 0 && bufferInfo.size > 0 && !isCodecConfigOrEos(bufferInfo.flags)) {
                onOutputDequeued(bufferInfo.presentationTimeUs)
            }
            return index
        }

        override fun flush() {
            delegate.flush()
            if (reportCaptureActive.get()) {
                // Flush logs the counts so far and then zeroes them, so pending starts again from
                // zero once the codec drops its queued buffers.
                ensureCaptureStarted()
                report("flush")
                resetWindow()
            }
        }

        override fun release() {
            if (reportCaptureActive.get()) {
                // The last report is logged before the delegate is released. The adapter then
                // leaves the set, so endReportCapture does not log it again.
                ensureCaptureStarted()
                report("release")
            }
            trackingAdapters.remove(this)
            delegate.release()
        }

        @Synchronized
        private fun onInputQueued(ptsUs: Long) {
            if (!reportCaptureActive.get()) return
            ensureCaptureStarted()
            queuedTotal++
            queuedSinceReport++
            lastInputStepMs = ptsStepMs(lastInputPtsUs, ptsUs)
            lastInputPtsUs = ptsUs
            updatePeak()
            maybeReport()
        }

        @Synchronized
        private fun onOutputDequeued(ptsUs: Long) {
            if (!reportCaptureActive.get()) return
            ensureCaptureStarted()
            outputTotal++
            outputSinceReport++
            lastOutputStepMs = ptsStepMs(lastOutputPtsUs, ptsUs)
            lastOutputPtsUs = ptsUs
            maybeReport()
        }

        @Synchronized
        private fun updatePeak() {
            // After joining mid-stream, buffers queued before the join can still be dequeued and
            // counted as output. The difference is therefore clamped at zero.
            val pending = (queuedTotal - outputTotal).coerceAtLeast(0L)
            if (pending > peakPending) peakPending = pending
        }

        @Synchronized
        private fun maybeReport() {
            if (!reportCaptureActive.get()) return
            val nowMs = SystemClock.elapsedRealtime()
            // A report restarts the window, so interval reports are at least five seconds apart,
            // though flush or release can log sooner.
            if (nowMs - lastReportAtMs >= REPORT_INTERVAL_MS) {
                report("interval")
            }
        }

        @Synchronized
        private fun report(phase: String) {
            val nowMs = SystemClock.elapsedRealtime()
            // Clamped to one millisecond so that two reports in the same millisecond do not divide
            // by zero. Example: 250 buffers queued in a 5_000 ms window gives 50.0 per second.
            val windowMs = (nowMs - lastReportAtMs).coerceAtLeast(1L)
            val pending = (queuedTotal - outputTotal).coerceAtLeast(0L)
            val inputRate = queuedSinceReport * 1_000.0 / windowMs
            val outputRate = outputSinceReport * 1_000.0 / windowMs
            val line =
                buildString {
                    append("codec_queue")
                    append(" phase=").append(phase)
                    // Whole seconds since the adapter joined the capture, truncated by integer
                    // division.
                    append(" elapsed_s=").append((nowMs - startedAtMs) / 1_000)
                    append(" queued_au=").append(queuedTotal)
                    append(" output_buffers=").append(outputTotal)
                    append(" pending_approx=").append(pending)
                    append(" peak_pending=").append(peakPending)
                    append(" input_rate_s=").append(String.format(Locale.US, "%.1f", inputRate))
                    append(" output_rate_s=").append(String.format(Locale.US, "%.1f", outputRate))
                    append(" last_input_pts_us=").append(lastInputPtsUs)
                    append(" input_pts_step_ms=").append(lastInputStepMs)
                    append(" last_output_pts_us=").append(lastOutputPtsUs)
                    append(" output_pts_step_ms=").append(lastOutputStepMs)
                }
            Log.i(TAG, line)
            // Only the per-window counters reset here. Totals and peak carry across reports until
            // a flush or a new capture.
            lastReportAtMs = nowMs
            queuedSinceReport = 0L
            outputSinceReport = 0L
        }

        @Synchronized
        private fun resetWindow() {
            queuedTotal = 0L
            outputTotal = 0L
            queuedSinceReport = 0L
            outputSinceReport = 0L
            peakPending = 0L
            lastInputPtsUs = NO_PTS
            lastOutputPtsUs = NO_PTS
            lastInputStepMs = NO_PTS
            lastOutputStepMs = NO_PTS
            // Restarting the window time keeps the next rate from spanning the time before the
            // reset.
            lastReportAtMs = SystemClock.elapsedRealtime()
        }

        private fun ensureCaptureStarted() {
            val generation = reportCaptureGeneration.get()
            // Runs on the first counted event, flush or release of each capture. A matching
            // generation means this adapter already joined.
            if (activeCaptureGeneration == generation) return
            startedAtMs = SystemClock.elapsedRealtime()
            resetWindow()
            activeCaptureGeneration = generation
            // Joining the set is what lets endReportCapture emit this adapter's capture_end line.
            trackingAdapters.add(this)
        }

        @Synchronized
        fun endCapture() {
            // Called after the active flag is cleared. report itself does not check the flag.
            report("capture_end")
        }

        private fun ptsStepMs(
            previousUs: Long,
            currentUs: Long,
        ): Long {
            if (previousUs == NO_PTS || currentUs == NO_PTS) return NO_PTS
            // Negative timestamps give no step either. The step is truncated to whole
            // milliseconds, so 33_366 µs gives 33.
            if (previousUs < 0L || currentUs < 0L) return NO_PTS
            return (currentUs - previousUs) / 1_000L
        }

        private fun isSample(size: Int, flags: Int): Boolean =
            size > 0 && !isCodecConfigOrEos(flags)

        private fun isCodecConfigOrEos(flags: Int): Boolean =
            (flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 ||
                (flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0

        /**
         * The remaining overrides pass straight through to the delegate and count nothing.
         */
        override fun dequeueInputBufferIndex(): Int = delegate.dequeueInputBufferIndex()

        override fun getInputBuffer(index: Int): ByteBuffer? = delegate.getInputBuffer(index)

        override fun getMetrics(): PersistableBundle = delegate.metrics

        override fun getOutputBuffer(index: Int): ByteBuffer? = delegate.getOutputBuffer(index)

        override fun getOutputFormat(): MediaFormat = delegate.outputFormat

        override fun needsReconfiguration(): Boolean = delegate.needsReconfiguration()

        override fun releaseOutputBuffer(index: Int, renderTimestampNs: Long) {
            delegate.releaseOutputBuffer(index, renderTimestampNs)
        }

        override fun releaseOutputBuffer(index: Int, render: Boolean) {
            delegate.releaseOutputBuffer(index, render)
        }

        override fun setOnFrameRenderedListener(
            listener: MediaCodecAdapter.OnFrameRenderedListener,
            handler: Handler,
        ) {
            delegate.setOnFrameRenderedListener(listener, handler)
        }

        override fun setOutputSurface(surface: Surface) {
            delegate.setOutputSurface(surface)
        }

        override fun setParameters(params: Bundle) {
            delegate.setParameters(params)
        }

        override fun setVideoScalingMode(mode: Int) {
            delegate.setVideoScalingMode(mode)
        }

        override fun subscribeToVendorParameters(names: List<String>) {
            delegate.subscribeToVendorParameters(names)
        }

        override fun unsubscribeFromVendorParameters(names: List<String>) {
            delegate.unsubscribeFromVendorParameters(names)
        }

        override fun detachOutputSurface() {
            delegate.detachOutputSurface()
        }
    }
}
