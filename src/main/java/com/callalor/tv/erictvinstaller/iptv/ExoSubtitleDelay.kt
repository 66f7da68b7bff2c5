/*
 * Shifts the cue times of SRT, WebVTT and ASS/SSA subtitles by a signed number of milliseconds and
 * caches the result as a file next to the source. ensureShiftedFile checks the source and reuses a
 * cached copy that is at least as new as the source. Otherwise it decodes the bytes, rewrites each
 * line through shiftText and writes UTF-8 through a temporary file that is renamed into place. It
 * then deletes older shifted copies with the same base name. Lines that match no timing pattern
 * pass through unchanged, and shifted times are clamped at zero.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.Locale
import kotlin.math.abs

object ExoSubtitleDelay {
    private const val MARKER = ".decalage"
    /**
     * Requested delays are clamped to plus or minus this value, which is five minutes.
     */
    const val MAX_DELAY_MS = 5 * 60 * 1000L
    /**
     * Sources that are empty or larger than 1 MiB are never rewritten.
     */
    const val MAX_SOURCE_BYTES = 1024L * 1024L
    private val SUPPORTED_EXTENSIONS = setOf("srt", "vtt", "webvtt", "ass", "ssa")
    private val LINE_BREAK = Regex("\r\n|\r|\n")
    /**
     * Groups: 1 is leading space, 2 to 5 are the optional start hours, minutes, seconds and
     * optional fraction, 6 is the arrow with its spacing, 7 to 10 are the end time, and 11 is
     * everything after it, such as cue settings.
     */
    private val ARROW_LINE = Regex(
        "^(\\s*)(?:(\\d{1,3}):)?(\\d{1,2}):(\\d{2})(?:[,.](\\d{1,3}))?" +
            "(\\s*-->\\s*)(?:(\\d{1,3}):)?(\\d{1,2}):(\\d{2})(?:[,.](\\d{1,3}))?(.*)$"
    )
    private const val TIME = "(?:(\\d{1,3}):)?(\\d{1,2}):(\\d{2})(?:[,.](\\d{1,3}))?"
    /**
     * Matches an ASS time of the form h:mm:ss, with an optional fraction after '.' or ':'.
     */
    private val ASS_TIME = Regex("(\\d{1,3}):(\\d{1,2}):(\\d{1,2})(?:[.:](\\d{1,3}))?")

    /**
     * A zero delay or an unknown extension returns the text unchanged. SRT writes a comma before
     * the milliseconds and WebVTT writes a dot.
     */
    fun shiftText(text: String, extension: String, delayMs: Long): String =
        if (delayMs == 0L) {
            text
        } else when (extension.lowercase(Locale.US)) {
            "srt" -> text.mapLines { shiftArrowLine(it, delayMs, ',') }
            "vtt", "webvtt" -> text.mapLines { shiftArrowLine(it, delayMs, '.') }
            "ass", "ssa" -> text.mapLines { shiftDialogueLine(it, delayMs) }
            else -> text
        }

    /**
     * Removes the last extension, or keeps the whole name if there is no dot, and then removes a
     * trailing ".utf8". For example, "film.utf8.srt" becomes "film".
     */
    fun baseName(fileName: String): String =
        fileName.substringBeforeLast('.', fileName).let { name ->
            if (name.endsWith(".utf8", ignoreCase = true)) name.dropLast(5) else name
        }

    /**
     * With no dot the extension defaults to srt. For example, "film.srt" with -1500 gives
     * "film.decalagem1500.utf8.srt", and zero or positive delays use "p".
     */
    fun shiftedFileName(originalName: String, delayMs: Long): String {
        val extension = originalName.substringAfterLast('.', "srt").lowercase(Locale.US)
        val sign = if (delayMs < 0L) "m" else "p"
        return "${baseName(originalName)}$MARKER$sign${abs(delayMs)}.utf8.$extension"
    }

    /**
     * ensureShiftedFile uses this to refuse a shifted file as a source, so delays never stack.
     */
    fun isShiftedName(fileName: String): Boolean = fileName.contains(MARKER)

    /**
     * Calls on the object are serialized, so two callers never write or delete the same sibling
     * files at the same time.
     */
    @Synchronized
    fun ensureShiftedFile(original: File, delayMs: Long): File? {
        val delay = delayMs.coerceIn(-MAX_DELAY_MS, MAX_DELAY_MS)
        // A zero delay returns the source itself, while null means no shifted file could be
        // produced.
        if (delay == 0L) return original
        if (!original.isFile || isShiftedName(original.name)) return null
        val parent = original.parentFile ?: return null
        val extension = original.extension.lowercase(Locale.US)
        if (extension !in SUPPORTED_EXTENSIONS) return null
        val destination = File(parent, shiftedFileName(original.name, delay))
        // A cached copy is reused only if it is non-empty and not older than the source.
        if (destination.isFile &&
            destination.length() > 0L &&
            destination.lastModified() >= original.lastModified()
        ) {
            return destination
        }
        // The size limit applies only when a new copy must be generated.
        if (original.length() <= 0L || original.length() > MAX_SOURCE_BYTES) return null
        // Any exception while reading, decoding or writing becomes null.
        return runCatching {
            val shifted = shiftText(decode(original.readBytes()), extension, delay)
            // The temporary file is created in the same directory, so the rename stays on one
            // filesystem.
            val temporary = File.createTempFile("sous-titre-", ".tmp", parent)
            try {
                temporary.writeText(shifted, Charsets.UTF_8)
                // These early returns still run the finally block, which removes the temporary
                // file.
                if (destination.exists() && !destination.delete()) return@runCatching null
                if (!temporary.renameTo(destination)) return@runCatching null
            } finally {
                if (temporary.exists()) temporary.delete()
            }
            // On ne retient que ce dernier decalage pour ce sous-titre.
            val prefix = "${baseName(original.name)}$MARKER"
            // If listFiles returns null, no cleanup is done.
            parent.listFiles()?.forEach { old ->
                if (old.isFile && old.name.startsWith(prefix) && old.name != destination.name) old.delete()
            }
            destination
        }.getOrNull()
    }

    /**
     * For example, 1000 ms shifted by -3000 gives 0, not a negative time.
     */
    private fun shifted(valueMs: Long, delayMs: Long): Long = (valueMs + delayMs).coerceAtLeast(0L)

    /**
     * Only line contents go through transform, and each break, whether \r\n, \r or \n, is copied
     * verbatim. The text after the last break is transformed too, even if it is empty.
     */
    private fun String.mapLines(transform: (String) -> String): String {
        val out = StringBuilder(length + 64)
        var cursor = 0
        LINE_BREAK.findAll(this).forEach { breakMatch ->
            out.append(transform(substring(cursor, breakMatch.range.first)))
            out.append(breakMatch.value)
            cursor = breakMatch.range.last + 1
        }
        return out.append(transform(substring(cursor))).toString()
    }

    /**
     * Leading space, arrow spacing and trailing settings are kept. Both times are always written
     * with hours.
     */
    private fun shiftArrowLine(line: String, delayMs: Long, decimal: Char): String {
        val match = ARROW_LINE.matchEntire(line) ?: return line
        val start = shifted(
            arrowTimeMs(match.groupValues[2], match.groupValues[3], match.groupValues[4], match.groupValues[5]),
            delayMs
        )
        val end = shifted(
            arrowTimeMs(match.groupValues[7], match.groupValues[8], match.groupValues[9], match.groupValues[10]),
            delayMs
        )
        return match.groupValues[1] +
            formatArrowTime(start, decimal) +
            match.groupValues[6] +
            formatArrowTime(end, decimal) +
            match.groupValues[11]
    }

    /**
     * A missing hours group counts as zero.
     */
    private fun arrowTimeMs(hours: String, minutes: String, seconds: String, fraction: String): Long =
        (hours.toLongOrNull() ?: 0L) * 3_600_000L +
            minutes.toLong() * 60_000L +
            seconds.toLong() * 1_000L +
            fractionMs(fraction)

    /**
     * Pads on the right, so "5" and "50" both mean 500 ms.
     */
    private fun fractionMs(fraction: String): Long =
        if (fraction.isEmpty()) 0L else fraction.padEnd(3, '0').toLong()

    /**
     * For example, 3_723_004 ms becomes "01:02:03,004". Hours are never wrapped.
     */
    private fun formatArrowTime(totalMs: Long, decimal: Char): String =
        String.format(
            Locale.US,
            "%02d:%02d:%02d%c%03d",
            totalMs / 3_600_000L,
            totalMs / 60_000L % 60L,
            totalMs / 1_000L % 60L,
            decimal,
            totalMs % 1_000L
        )

    private fun shiftDialogueLine(line: String, delayMs: Long): String {
        // Leading BOM, space and tab characters are ignored only for this test.
        if (!line.trimStart('\uFEFF', ' ', '\t').startsWith("Dialogue:")) return line
        // Everything before the first colon, including any BOM, is copied back unchanged.
        val prefix = line.substringBefore(':') + ':'
        // Le dernier champ garde le reste de la ligne, virgules comprises.
        val fields = line.substringAfter(':').split(",", limit = 4)
        // The first field is copied as is; fields 1 and 2 are the start and end times.
        if (fields.size < 4) return line
        // If either time does not parse, the whole line is returned unchanged.
        val start = shiftAssTime(fields[1], delayMs) ?: return line
        val end = shiftAssTime(fields[2], delayMs) ?: return line
        return prefix + fields[0] + "," + start + "," + end + "," + fields[3]
    }

    /**
     * The output keeps centiseconds and drops any surrounding spaces. For example, "0:00:01.25"
     * reads as 1250 ms, and with +1000 it becomes "0:00:02.25"; a fraction of 255 ms is truncated
     * to .25.
     */
    private fun shiftAssTime(field: String, delayMs: Long): String? {
        val match = ASS_TIME.matchEntire(field.trim()) ?: return null
        val totalMs = shifted(
            match.groupValues[1].toLong() * 3_600_000L +
                match.groupValues[2].toLong() * 60_000L +
                match.groupValues[3].toLong() * 1_000L +
                fractionMs(match.groupValues[4]),
            delayMs
        )
        return String.format(
            Locale.US,
            "%d:%02d:%02d.%02d",
            totalMs / 3_600_000L,
            totalMs / 60_000L % 60L,
            totalMs / 1_000L % 60L,
            totalMs % 1_000L / 10L
        )
    }

    /**
     * Strict UTF-8 decoding throws on malformed bytes, and the text is then read as windows-1252
     * instead.
     */
    private fun decode(bytes: ByteArray): String =
        runCatching {
            Charsets.UTF_8
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        }.getOrElse { bytes.toString(Charset.forName("windows-1252")) }
}
