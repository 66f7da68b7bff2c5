package com.callalor.tv.erictvinstaller.iptv

/**
 * Input must already be lowercased, since the boundaries only exclude a-z and 0-9.
 * Non-alphanumeric boundaries keep tokens like "4kids" from matching. An optional frame-rate
 * suffix such as "4k60" or "2160p 59.94fps" still counts.
 */
private val UHD_TEXT_PATTERN = Regex(
    "(^|[^a-z0-9])((?:ultra[\\s._-]*hd|uhd|4k)(?:[\\s._-]?(?:23(?:\\.976)?|24|25|29(?:\\.97)?|30|50|59(?:\\.94)?|60)(?:fps)?)?|2160p(?:[\\s._-]?(?:23(?:\\.976)?|24|25|29(?:\\.97)?|30|50|59(?:\\.94)?|60)(?:fps)?)?)([^a-z0-9]|$)"
)

private val HEVC_TEXT_PATTERN = Regex("(^|[^a-z0-9])(hevc|h[._ -]?265|x265|hvc1|hev1)([^a-z0-9]|$)")
private val AVC_TEXT_PATTERN = Regex("(^|[^a-z0-9])(avc|h[._ -]?264|x264|avc1)([^a-z0-9]|$)")
private val VP9_TEXT_PATTERN = Regex("(^|[^a-z0-9])(vp9|vp09)([^a-z0-9]|$)")
private val AV1_TEXT_PATTERN = Regex("(^|[^a-z0-9])(av1|av01)([^a-z0-9]|$)")

const val UHD_INCOMPATIBLE_DEVICE_MESSAGE = "Ce contenu 4K/UHD n'est pas compatible avec cet appareil."

fun looksLikeUhd4kText(value: String?): Boolean =
    value?.takeIf(String::isNotBlank)
        ?.lowercase()
        ?.let { UHD_TEXT_PATTERN.containsMatchIn(it) }
        ?: false

fun inferUhdCodecHint(values: Iterable<String?>): UhdCodecHint {
    val normalized = values
        .filterNotNull()
        .joinToString(" ")
        .lowercase()
    // Null-only or blank input gives UNKNOWN before any pattern runs.
    if (normalized.isBlank()) return UhdCodecHint.UNKNOWN
    // Order sets precedence: a text naming both "hevc" and "h264" yields HEVC.
    return when {
        HEVC_TEXT_PATTERN.containsMatchIn(normalized) -> UhdCodecHint.HEVC
        AVC_TEXT_PATTERN.containsMatchIn(normalized) -> UhdCodecHint.AVC
        VP9_TEXT_PATTERN.containsMatchIn(normalized) -> UhdCodecHint.VP9
        AV1_TEXT_PATTERN.containsMatchIn(normalized) -> UhdCodecHint.AV1
        else -> UhdCodecHint.UNKNOWN
    }
}

fun isKnownHdOnlyFireTvModel(model: String): Boolean {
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
    // A known HD-only model is rejected even when the decoder probe reports support.
    if (knownHdOnlyDevice) return UhdPlaybackSupport.UNSUPPORTED
    // Without a successful probe the sets below are not consulted.
    if (!capabilities.probeSucceeded) return UhdPlaybackSupport.UNKNOWN

    // Rates map to the next bucket up: 25 and 29.97 use the 30 fps set, 59.94 uses the 60 fps set.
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

    // With no codec named in the text, HEVC support decides the outcome.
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
 * A rate counts only directly after a UHD marker. "4k 59.94" gives 59.94, a bare "2160p" gives
 * null.
 */
fun inferUhdFrameRate(values: Iterable<String?>): Double? {
    val normalized = values.filterNotNull().joinToString(" ").lowercase()
    val match = Regex(
        "(?:ultra[\\s._-]*hd|uhd|4k|2160p)[\\s._-]?(23(?:\\.976)?|24|25|29(?:\\.97)?|30|50|59(?:\\.94)?|60)(?:fps)?(?:[^a-z0-9]|$)"
    ).find(normalized) ?: return null
    return match.groupValues.getOrNull(1)?.toDoubleOrNull()
}

fun LivePreviewState.withUhdCompatibilityGuard(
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
    // UNKNOWN also blocks, so only a confirmed SUPPORTED lets detected UHD content through.
    val shouldBlock = values.any(::looksLikeUhd4kText) &&
        supportResolver(UhdContentKind.LIVE_TV, values) != UhdPlaybackSupport.SUPPORTED
    // Returns the same instance when the flag is unchanged, avoiding a needless copy.
    if (uhdPlaybackUnsupportedOnDevice == shouldBlock) return this
    return copy(uhdPlaybackUnsupportedOnDevice = shouldBlock)
}

fun PlayingItem.withUhdCompatibilityGuard(
    supportResolver: (UhdContentKind, Iterable<String?>) -> UhdPlaybackSupport = { contentKind, texts ->
        UhdPlaybackCompatibility.supportFor(contentKind, texts)
    }
): PlayingItem {
    // Content types not listed here leave the item untouched.
    val contentKind = when {
        contentType == "VOD" || contentType == "EPISODE" -> UhdContentKind.ON_DEMAND
        contentType == "TRAILER" -> UhdContentKind.ON_DEMAND
        contentType == "REPLAY" || contentType == "TIMESHIFT" -> UhdContentKind.LIVE_TV
        // An item with neither type nor key is treated as live TV.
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
    val nextMessage = if (shouldBlock) UHD_INCOMPATIBLE_DEVICE_MESSAGE else null
    if (playbackBlockMessage == nextMessage) return this
    return copy(playbackBlockMessage = nextMessage)
}
