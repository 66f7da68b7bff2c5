/*
 * Decides whether 4K/UHD content can play on this device. It probes the hardware video decoders at
 * 3840x2160 for 30, 50 and 60 fps and matches the result against codec and frame-rate hints taken
 * from titles, URLs and source labels. The singleton caches the probe. supportFor combines that
 * cache with a Fire TV model check and the inferred codec and rate, and decideUhdPlaybackSupport
 * turns them into supported, unknown or unsupported. The two withUhdCompatibilityGuard extensions
 * act only when some text looks like UHD; they set a block flag or message, and return the same
 * instance when nothing changes.
 */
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

    /**
     * Set by the one thread that claims the probe and cleared once it stores a result, so at most
     * one probe runs at a time.
     */
    @Volatile
    private var decoderProbeInProgress: Boolean = false

    /**
     * Blocks the calling thread while it probes or reuses the cache, so later supportFor calls can
     * return from the cache.
     */
    fun prewarm() {
        decoderCapabilities()
    }

    fun supportFor(contentKind: UhdContentKind, hints: Iterable<String?>): UhdPlaybackSupport {
        // Known HD-only Fire TV models are refused later no matter what the decoder probe reports.
        val isHdOnlyFireTv = DeviceProfile.isAmazonFireTv() &&
            isKnownHdOnlyFireTvModel(android.os.Build.MODEL.orEmpty())
        // When no UHD token in the hints is followed by a rate, the content kind's required frame
        // rate is used instead.
        return decideUhdPlaybackSupport(
            decoderCapabilities(),
            contentKind,
            inferUhdCodecHint(hints),
            isHdOnlyFireTv,
            inferUhdFrameRate(hints) ?: contentKind.requiredFrameRate
        )
    }

    fun shouldBlock(contentKind: UhdContentKind, hints: Iterable<String?>): Boolean {
        // UNKNOWN blocks just like UNSUPPORTED; only a positive probe result lets playback
        // through.
        return supportFor(contentKind, hints) != UhdPlaybackSupport.SUPPORTED
    }

    private fun decoderCapabilities(): UhdDecoderCapabilities {
        val now = System.currentTimeMillis()
        val cached = cachedCapabilities
        val age = now - cachedCapabilitiesAtMs
        // Fast path with no lock, for a cache that is still reusable.
        if (cached != null && canReuseCachedCapabilities(cached, age)) {
            return cached
        }

        // While another thread is probing, answer with the stale cache or an empty result.
        val immediateFallback = synchronized(cacheLock) {
            // Read again under the lock, because another thread may have stored a fresh result
            // after the unlocked check.
            val lockedCached = cachedCapabilities
            val lockedAge = now - cachedCapabilitiesAtMs
            if (lockedCached != null && canReuseCachedCapabilities(lockedCached, lockedAge)) {
                lockedCached
            } else if (decoderProbeInProgress) {
                lockedCached ?: UhdDecoderCapabilities(probeSucceeded = false)
            } else {
                // Claims the probe and returns null, so the caller probes outside the lock and
                // other threads are not held while the codec list loads.
                decoderProbeInProgress = true
                null
            }
        }
        if (immediateFallback != null) {
            return immediateFallback
        }

        // Any exception becomes a failed probe, which canReuseCachedCapabilities keeps for only a
        // minute, so a later call probes again.
        val probed = runCatching { probeDecoderCapabilities() }
            .getOrElse { UhdDecoderCapabilities(probeSucceeded = false) }
        synchronized(cacheLock) {
            cachedCapabilities = probed
            // The timestamp is taken after the probe finishes, not at the start of this call, so
            // the minute of reuse counts from when the data was stored.
            cachedCapabilitiesAtMs = System.currentTimeMillis()
            decoderProbeInProgress = false
        }
        return probed
    }

    // Incomplete probe results are only reused for a minute; complete ones are kept.
    private fun canReuseCachedCapabilities(capabilities: UhdDecoderCapabilities, ageMs: Long): Boolean {
        // Example: a probe stored at 0 ms that left HEVC unknown at 60 fps is reused until 59,999
        // ms and probed again after that. A successful probe with empty unknown sets is reused
        // forever.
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
            return UhdDecoderCapabilities(probeSucceeded = false)
        }
        // An empty codec list is treated as a failed probe, so decisions come out UNKNOWN rather
        // than UNSUPPORTED.
        if (codecInfos.isEmpty()) {
            return UhdDecoderCapabilities(probeSucceeded = false)
        }

        val supports30 = linkedSetOf<UhdCodecHint>()
        val supports50 = linkedSetOf<UhdCodecHint>()
        val supports60 = linkedSetOf<UhdCodecHint>()
        val unknown30 = linkedSetOf<UhdCodecHint>()
        val unknown50 = linkedSetOf<UhdCodecHint>()
        val unknown60 = linkedSetOf<UhdCodecHint>()
        // The linked map keeps the hint order fixed while the probe walks the codecs.
        val mimeByHint = linkedMapOf(
            UhdCodecHint.HEVC to MediaFormat.MIMETYPE_VIDEO_HEVC,
            UhdCodecHint.AVC to MediaFormat.MIMETYPE_VIDEO_AVC,
            UhdCodecHint.VP9 to MediaFormat.MIMETYPE_VIDEO_VP9,
            UhdCodecHint.AV1 to MediaFormat.MIMETYPE_VIDEO_AV1
        )

        codecInfos.forEach { codecInfo ->
            if (codecInfo.isEncoder) return@forEach
            val supportedTypes = runCatching { codecInfo.supportedTypes.toList() }.getOrNull()
            // When a decoder's types cannot be read, it might handle any codec, so every hint is
            // marked unknown at all three rates.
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
                    // Software decoders count as neither support nor unknown, so only hardware can
                    // make 4K playable.
                    DecoderHardwareKind.SOFTWARE -> return@forEach
                    DecoderHardwareKind.UNKNOWN -> {
                        unknown30 += hint
                        unknown50 += hint
                        unknown60 += hint
                        return@forEach
                    }
                    DecoderHardwareKind.HARDWARE -> Unit
                }

                // Capabilities that cannot be read make the hint unknown at every rate rather than
                // unsupported.
                val videoCaps = runCatching {
                    codecInfo.getCapabilitiesForType(mime).videoCapabilities
                }.getOrNull() ?: run {
                    unknown30 += hint
                    unknown50 += hint
                    unknown60 += hint
                    return@forEach
                }

                // true adds the hint to the supported set, false adds nothing, and null (the query
                // threw) adds it to the unknown set.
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

        // Unknown sets drop hints that some other decoder confirmed. For example, HEVC supported
        // by one decoder and unknown on another ends up in the supported set only.
        return UhdDecoderCapabilities(
            probeSucceeded = true,
            supportedAt30Fps = supports30,
            supportedAt50Fps = supports50,
            supportedAt60Fps = supports60,
            unknownAt30Fps = unknown30 - supports30,
            unknownAt50Fps = unknown50 - supports50,
            unknownAt60Fps = unknown60 - supports60
        )
    }

    private fun MediaCodecInfo.VideoCapabilities.supportsUhdRate(frameRate: Double): Boolean? {
        // Returns null when the query throws, so the caller records this rate as unknown instead
        // of unsupported.
        return runCatching {
            areSizeAndRateSupported(3840, 2160, frameRate)
        }.getOrNull()
    }

    private fun decoderHardwareKind(codecInfo: MediaCodecInfo): DecoderHardwareKind {
        val safeName = codecInfo.name.orEmpty()
        // The name list is checked first, so a listed software name wins even if the API 29 flags
        // say hardware.
        if (isKnownSoftwareCodecName(safeName)) {
            return DecoderHardwareKind.SOFTWARE
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the platform flags decide, and a codec that reports neither flag stays
            // UNKNOWN.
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

/**
 * Expects lowercase input. Matches ultra hd, uhd, 4k or 2160p, optionally followed by a rate such
 * as 50 or 59.94 and "fps", with non-alphanumeric characters or the string edges on both sides.
 * For example, "film.4k.hdr" and "uhd50" match but "4kids" does not.
 */
private val UHD_TEXT_PATTERN = Regex(
    "(^|[^a-z0-9])((?:ultra[\\s._-]*hd|uhd|4k)(?:[\\s._-]?(?:23(?:\\.976)?|24|25|29(?:\\.97)?|30|50|59(?:\\.94)?|60)(?:fps)?)?|2160p(?:[\\s._-]?(?:23(?:\\.976)?|24|25|29(?:\\.97)?|30|50|59(?:\\.94)?|60)(?:fps)?)?)([^a-z0-9]|$)"
)

/**
 * Codec patterns use the same lowercase input and the same boundaries. For example, "h.265" and
 * "x265" match HEVC but "h265x" does not.
 */
private val HEVC_TEXT_PATTERN = Regex("(^|[^a-z0-9])(hevc|h[._ -]?265|x265|hvc1|hev1)([^a-z0-9]|$)")
private val AVC_TEXT_PATTERN = Regex("(^|[^a-z0-9])(avc|h[._ -]?264|x264|avc1)([^a-z0-9]|$)")
private val VP9_TEXT_PATTERN = Regex("(^|[^a-z0-9])(vp9|vp09)([^a-z0-9]|$)")
private val AV1_TEXT_PATTERN = Regex("(^|[^a-z0-9])(av1|av01)([^a-z0-9]|$)")

const val UHD_INCOMPATIBLE_DEVICE_MESSAGE = "Ce contenu 4K/UHD n'est pas compatible avec cet appareil."

/**
 * Null or blank text never counts as UHD.
 */
fun looksLikeUhd4kText(value: String?): Boolean =
    value?.takeIf(String::isNotBlank)
        ?.lowercase()
        ?.let { UHD_TEXT_PATTERN.containsMatchIn(it) }
        ?: false

fun inferUhdCodecHint(values: Iterable<String?>): UhdCodecHint {
    // All texts are joined into one string, so a codec token in any one of them counts.
    val normalized = values
        .filterNotNull()
        .joinToString(" ")
        .lowercase()
    if (normalized.isBlank()) return UhdCodecHint.UNKNOWN
    // The order sets priority: "x264 ... hevc" yields HEVC, because HEVC is tested first.
    return when {
        HEVC_TEXT_PATTERN.containsMatchIn(normalized) -> UhdCodecHint.HEVC
        AVC_TEXT_PATTERN.containsMatchIn(normalized) -> UhdCodecHint.AVC
        VP9_TEXT_PATTERN.containsMatchIn(normalized) -> UhdCodecHint.VP9
        AV1_TEXT_PATTERN.containsMatchIn(normalized) -> UhdCodecHint.AV1
        else -> UhdCodecHint.UNKNOWN
    }
}

fun isKnownHdOnlyFireTvModel(model: String): Boolean {
    // The first three models must match exactly after trimming and uppercasing; the last two match
    // any model that starts with them.
    val normalized = model.trim().uppercase()
    return normalized == "AFTB" ||
        normalized == "AFTM" ||
        normalized == "AFTT" ||
        normalized.startsWith("AFTSS") ||
        normalized.startsWith("AFTLITE")
}

fun isKnownSoftwareCodecName(codecName: String): Boolean {
    val normalized = codecName.trim().lowercase()
    return normalized.startsWith("omx.google.") ||
        normalized.startsWith("omx.ffmpeg.") ||
        normalized.startsWith("omx.avcodec.") ||
        normalized.startsWith("c2.android.") ||
        normalized.startsWith("c2.google.") ||
        normalized.contains("ffmpeg") ||
        normalized.contains("avcodec") ||
        normalized.contains("software") ||
        normalized.contains(".sw.") ||
        normalized.contains("swdec") ||
        normalized.contains("swvdec")
}

fun decideUhdPlaybackSupport(
    capabilities: UhdDecoderCapabilities,
    contentKind: UhdContentKind,
    codecHint: UhdCodecHint,
    knownHdOnlyDevice: Boolean,
    requestedFrameRate: Double = contentKind.requiredFrameRate
): UhdPlaybackSupport {
    // A known HD-only device wins even over a successful probe.
    if (knownHdOnlyDevice) return UhdPlaybackSupport.UNSUPPORTED
    if (!capabilities.probeSucceeded) return UhdPlaybackSupport.UNKNOWN

    // The rate picks a bucket: 24, 25 and 29.97 use the 30 fps sets, 50 uses the 50 fps sets, and
    // 59.94 or 60 use the 60 fps sets.
    val supportedSet = when {
        requestedFrameRate <= 30.0 -> capabilities.supportedAt30Fps
        requestedFrameRate <= 50.0 -> capabilities.supportedAt50Fps
        else -> capabilities.supportedAt60Fps
    }
    val unknownSet = when {
        requestedFrameRate <= 30.0 -> capabilities.unknownAt30Fps
        requestedFrameRate <= 50.0 -> capabilities.unknownAt50Fps
        else -> capabilities.unknownAt60Fps
    }

    // With no codec named in the texts, the content is judged by HEVC support alone.
    if (codecHint == UhdCodecHint.UNKNOWN) {
        return when {
            UhdCodecHint.HEVC in supportedSet -> UhdPlaybackSupport.SUPPORTED
            UhdCodecHint.HEVC in unknownSet -> UhdPlaybackSupport.UNKNOWN
            else -> UhdPlaybackSupport.UNSUPPORTED
        }
    }

    return when {
        codecHint in supportedSet -> UhdPlaybackSupport.SUPPORTED
        codecHint in unknownSet -> UhdPlaybackSupport.UNKNOWN
        else -> UhdPlaybackSupport.UNSUPPORTED
    }
}

/**
 * Needs a rate right after the UHD token, and only the first match counts. For example, "movie
 * 2160p25 uhd60" gives 25.0, "uhd 59.94fps" gives 59.94, and plain "4k" gives null.
 */
fun inferUhdFrameRate(values: Iterable<String?>): Double? {
    val normalized = values.filterNotNull().joinToString(" ").lowercase()
    val match = Regex(
        "(?:ultra[\\s._-]*hd|uhd|4k|2160p)[\\s._-]?(23(?:\\.976)?|24|25|29(?:\\.97)?|30|50|59(?:\\.94)?|60)(?:fps)?(?:[^a-z0-9]|$)"
    ).find(normalized) ?: return null
    return match.groupValues.getOrNull(1)?.toDoubleOrNull()
}

/**
 * Live previews are always checked as LIVE_TV. The resolver parameter lets callers swap out the
 * device probe.
 */
internal fun LivePreviewState.withUhdCompatibilityGuard(
    supportResolver: (UhdContentKind, Iterable<String?>) -> UhdPlaybackSupport = { contentKind, texts ->
        UhdPlaybackCompatibility.supportFor(contentKind, texts)
    }
): LivePreviewState {
    val values = buildList {
        add(title)
        add(url)
        sources.forEach { source ->
            add(source.label)
            add(source.mimeTypeHint)
            add(source.url)
        }
    }
    // Short-circuits, so the resolver and its decoder probe run only when some text looks like
    // UHD.
    val shouldBlock = values.any(::looksLikeUhd4kText) &&
        supportResolver(UhdContentKind.LIVE_TV, values) != UhdPlaybackSupport.SUPPORTED
    // Returning the same instance when the flag is unchanged avoids a needless copy.
    if (uhdPlaybackUnsupportedOnDevice == shouldBlock) return this
    return copy(uhdPlaybackUnsupportedOnDevice = shouldBlock)
}

fun PlayingItem.withUhdCompatibilityGuard(
    supportResolver: (UhdContentKind, Iterable<String?>) -> UhdPlaybackSupport = { contentKind, texts ->
        UhdPlaybackCompatibility.supportFor(contentKind, texts)
    }
): PlayingItem {
    // Replays and timeshift count as live TV. Any other non-null type, or a null type with a key,
    // returns the item unchanged without any check.
    val contentKind = when {
        contentType == "VOD" || contentType == "EPISODE" -> UhdContentKind.ON_DEMAND
        contentType == "TRAILER" -> UhdContentKind.ON_DEMAND
        contentType == "REPLAY" || contentType == "TIMESHIFT" -> UhdContentKind.LIVE_TV
        contentType == null && contentKey == null -> UhdContentKind.LIVE_TV
        else -> return this
    }
    val values = buildList {
        add(title)
        add(url)
        add(contentKey)
        add(subtitleSearchTitle)
        add(playbackQualityHint)
        sources.forEach { source ->
            add(source.label)
            add(source.mimeTypeHint)
            add(source.url)
        }
    }
    val shouldBlock = values.any(::looksLikeUhd4kText) &&
        supportResolver(contentKind, values) != UhdPlaybackSupport.SUPPORTED
    // The message is set when playback is blocked and cleared when it is not, so an earlier block
    // is lifted once the item no longer needs it.
    val nextMessage = if (shouldBlock) UHD_INCOMPATIBLE_DEVICE_MESSAGE else null
    if (playbackBlockMessage == nextMessage) return this
    return copy(playbackBlockMessage = nextMessage)
}
