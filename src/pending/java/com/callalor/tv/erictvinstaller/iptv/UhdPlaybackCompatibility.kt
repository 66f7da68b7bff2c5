package com.callalor.tv.erictvinstaller.iptv

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build

object UhdPlaybackCompatibility {
    private val cacheLock = Any()
    @Volatile
    private var cachedCapabilities: UhdDecoderCapabilities? = null

    @Volatile
    private var cachedCapabilitiesAtMs: Long = 0L

    @Volatile
    private var decoderProbeInProgress: Boolean = false

    fun prewarm() {
        decoderCapabilities()
    }

    fun supportFor(contentKind: UhdContentKind, hints: Iterable<String>): UhdPlaybackSupport {
        val isHdOnlyFireTv = DeviceProfile.isAmazonFireTv() &&
            isKnownHdOnlyFireTvModel(android.os.Build.MODEL.orEmpty())
        return decideUhdPlaybackSupport(
            decoderCapabilities(),
            contentKind,
            inferUhdCodecHint(hints),
            isHdOnlyFireTv,
            inferUhdFrameRate(hints) ?: contentKind.requiredFrameRate
        )
    }

    fun shouldBlock(contentKind: UhdContentKind, hints: Iterable<String>): Boolean {
        // Any result other than SUPPORTED blocks playback, including outcomes where support is
        // unknown.
        return supportFor(contentKind, hints) != UhdPlaybackSupport.SUPPORTED
    }

    private fun decoderCapabilities(): UhdDecoderCapabilities {
        val now = System.currentTimeMillis()
        val cached = cachedCapabilities
        val age = now - cachedCapabilitiesAtMs
        if (cached != null && canReuseCachedCapabilities(cached, age)) {
            return cached
        }

        // While another thread is probing, answer with the stale cache or an empty result.
        val immediateFallback = synchronized(cacheLock) {
            val lockedCached = cachedCapabilities
            val lockedAge = now - cachedCapabilitiesAtMs
            if (lockedCached != null && canReuseCachedCapabilities(lockedCached, lockedAge)) {
                lockedCached
            } else if (decoderProbeInProgress) {
                lockedCached ?: UhdDecoderCapabilities(probeSucceeded = false)
            } else {
                decoderProbeInProgress = true
                null
            }
        }
        if (immediateFallback != null) {
            return immediateFallback
        }

        // A failed probe is cached like any other result, but since probeSucceeded is false it is
        // only reused for a minute before another probe runs.
        val probed = runCatching { probeDecoderCapabilities() }
            .getOrElse { UhdDecoderCapabilities(probeSucceeded = false) }
        synchronized(cacheLock) {
            cachedCapabilities = probed
            // The timestamp is taken after the probe finishes, not from now, so the one-minute
            // window starts when the result becomes available.
            cachedCapabilitiesAtMs = System.currentTimeMillis()
            decoderProbeInProgress = false
        }
        return probed
    }

    // Incomplete probe results are only reused for a minute; complete ones are kept.
    private fun canReuseCachedCapabilities(capabilities: UhdDecoderCapabilities, ageMs: Long): Boolean {
        val hasUnknownRateHints = capabilities.unknownAt30Fps.isNotEmpty() ||
            capabilities.unknownAt50Fps.isNotEmpty() ||
            capabilities.unknownAt60Fps.isNotEmpty()
        return ageMs < 60_000L ||
            (capabilities.probeSucceeded && !hasUnknownRateHints)
    }

    private fun probeDecoderCapabilities(): UhdDecoderCapabilities {
        val codecInfos = runCatching {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.toList()
        }.getOrElse {
            // This non-local return leaves probeDecoderCapabilities itself, not only the lambda.
            return UhdDecoderCapabilities(probeSucceeded = false)
        }
        if (codecInfos.isEmpty()) {
            return UhdDecoderCapabilities(probeSucceeded = false)
        }

        val supports30 = linkedSetOf<UhdCodecHint>()
        val supports50 = linkedSetOf<UhdCodecHint>()
        val supports60 = linkedSetOf<UhdCodecHint>()
        val unknown30 = linkedSetOf<UhdCodecHint>()
        val unknown50 = linkedSetOf<UhdCodecHint>()
        val unknown60 = linkedSetOf<UhdCodecHint>()
        val mimeByHint = linkedMapOf(
            UhdCodecHint.HEVC to MediaFormat.MIMETYPE_VIDEO_HEVC,
            UhdCodecHint.AVC to MediaFormat.MIMETYPE_VIDEO_AVC,
            UhdCodecHint.VP9 to MediaFormat.MIMETYPE_VIDEO_VP9,
            UhdCodecHint.AV1 to MediaFormat.MIMETYPE_VIDEO_AV1
        )

        codecInfos.forEach { codecInfo ->
            if (codecInfo.isEncoder) return@forEach
            val supportedTypes = runCatching { codecInfo.supportedTypes.toList() }.getOrNull()
            // If a decoder's types cannot be read, every hint is marked unknown at every rate
            // rather than unsupported.
            if (supportedTypes == null) {
                mimeByHint.keys.forEach { hint ->
                    unknown30 += hint
                    unknown50 += hint
                    unknown60 += hint
                }
                return@forEach
            }
            mimeByHint.forEach { (hint, preferredMime) ->
                val mime = supportedTypes.firstOrNull { it.equals(preferredMime, ignoreCase = true) }
                    ?: return@forEach
                when (decoderHardwareKind(codecInfo)) {
                    // Software decoders never count toward support, even if they accept 3840x2160.
                    DecoderHardwareKind.SOFTWARE -> return@forEach
                    DecoderHardwareKind.UNKNOWN -> {
                        unknown30 += hint
                        unknown50 += hint
                        unknown60 += hint
                        return@forEach
                    }
                    DecoderHardwareKind.HARDWARE -> Unit
                }

                val videoCaps = runCatching {
                    codecInfo.getCapabilitiesForType(mime).videoCapabilities
                }.getOrNull() ?: run {
                    unknown30 += hint
                    unknown50 += hint
                    unknown60 += hint
                    return@forEach
                }

                when (videoCaps.supportsUhdRate(30.0)) {
                    true -> supports30 += hint
                    false -> Unit
                    null -> unknown30 += hint
                }
                when (videoCaps.supportsUhdRate(50.0)) {
                    true -> supports50 += hint
                    false -> Unit
                    null -> unknown50 += hint
                }
                when (videoCaps.supportsUhdRate(60.0)) {
                    true -> supports60 += hint
                    false -> Unit
                    null -> unknown60 += hint
                }
            }
        }

        return UhdDecoderCapabilities(
            probeSucceeded = true,
            hardwareSupports30Fps = supports30,
            hardwareSupports50Fps = supports50,
            hardwareSupports60Fps = supports60,
            unknownAt30Fps = unknown30 - supports30,
            unknownAt50Fps = unknown50 - supports50,
            unknownAt60Fps = unknown60 - supports60
        )
    }

    private fun MediaCodecInfo.VideoCapabilities.supportsUhdRate(frameRate: Double): Boolean? {
        return runCatching {
            // Returns null when the query throws, which callers record as unknown rather than
            // unsupported.
            areSizeAndRateSupported(3840, 2160, frameRate)
        }.getOrNull()
    }

    private fun decoderHardwareKind(codecInfo: MediaCodecInfo): DecoderHardwareKind {
        val safeName = codecInfo.name.orEmpty()
        // The name check runs first, so a listed software codec stays SOFTWARE even if the API 29
        // flags say otherwise.
        if (isKnownSoftwareCodecName(safeName)) {
            return DecoderHardwareKind.SOFTWARE
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // isSoftwareOnly is checked before isHardwareAccelerated, so a codec reporting both
            // counts as software.
            if (codecInfo.isSoftwareOnly) return DecoderHardwareKind.SOFTWARE
            if (codecInfo.isHardwareAccelerated) return DecoderHardwareKind.HARDWARE
            return DecoderHardwareKind.UNKNOWN
        }

        // Before API 29, vendor OMX/Codec2 names that are not the platform's own codecs count as hardware.
        val lowerName = safeName.lowercase()
        return when {
            (
                (lowerName.startsWith("omx.") || lowerName.startsWith("c2.")) &&
                    !lowerName.startsWith("omx.google.") &&
                    !lowerName.startsWith("c2.android.") &&
                    !lowerName.startsWith("c2.google.")
                ) -> DecoderHardwareKind.HARDWARE
            else -> DecoderHardwareKind.UNKNOWN
        }
    }
}
