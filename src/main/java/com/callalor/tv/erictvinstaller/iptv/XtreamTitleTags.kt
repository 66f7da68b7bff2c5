/*
 * Builds a short tag string from a raw stream title by testing it against a fixed, ordered list of
 * case-insensitive patterns for language, resolution, codec and source markers.
 * extractXtreamTitleTags normalizes separators first, then keeps each matching label in list
 * order.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlin.text.Regex
import kotlin.text.RegexOption

private data class XtreamTitleTagSpec(
    val label: String,
    val regex: Regex,
)

/**
 * List order sets output order; the 4k pattern refuses a following "light", so "4K Light" yields
 * only (4k light), never also (4k).
 */
private val xtreamTitleTagSpecs = listOf(
    XtreamTitleTagSpec("vost", Regex("\\b(?:vostfr|vost)\\b", RegexOption.IGNORE_CASE)),
    XtreamTitleTagSpec("multi", Regex("\\bmulti\\b", RegexOption.IGNORE_CASE)),
    XtreamTitleTagSpec("truefrench", Regex("\\btruefrench\\b", RegexOption.IGNORE_CASE)),
    XtreamTitleTagSpec("vf", Regex("\\bvf\\b", RegexOption.IGNORE_CASE)),
    XtreamTitleTagSpec("french", Regex("\\bfrench\\b", RegexOption.IGNORE_CASE)),
    XtreamTitleTagSpec("4k light", Regex("\\b4k\\s*light\\b", RegexOption.IGNORE_CASE)),
    XtreamTitleTagSpec("4k", Regex("\\b4k\\b(?!\\s*light)", RegexOption.IGNORE_CASE)),
    XtreamTitleTagSpec("uhd", Regex("\\b(?:uhd|2160p?)\\b", RegexOption.IGNORE_CASE)),
    XtreamTitleTagSpec("fhd", Regex("\\b(?:fhd|1080p)\\b", RegexOption.IGNORE_CASE)),
    XtreamTitleTagSpec("hd", Regex("\\b(?:hd|720p)\\b", RegexOption.IGNORE_CASE)),
    XtreamTitleTagSpec("sd", Regex("\\b(?:sd|480p)\\b", RegexOption.IGNORE_CASE)),
    XtreamTitleTagSpec("hevc", Regex("\\b(?:hevc|h265|x265)\\b", RegexOption.IGNORE_CASE)),
    XtreamTitleTagSpec("hdr", Regex("\\bhdr\\b", RegexOption.IGNORE_CASE)),
    XtreamTitleTagSpec("web-dl", Regex("\\bweb[ -]?dl\\b", RegexOption.IGNORE_CASE)),
    XtreamTitleTagSpec("bluray", Regex("\\bblu[ -]?ray\\b", RegexOption.IGNORE_CASE)),
)

fun extractXtreamTitleTags(rawTitle: String?): String? {
    if (rawTitle.isNullOrBlank()) return null
    /**
     * Underscore is a word character, so without this "Film_FHD" has no word boundary;
     * "Film_FHD.x265" becomes "Film FHD x265", giving (fhd) (hevc).
     */
    val normalized = rawTitle
        .replace('_', ' ')
        .replace('.', ' ')
    val tags = linkedSetOf<String>()
    xtreamTitleTagSpecs.forEach { spec ->
        if (spec.regex.containsMatchIn(normalized)) {
            tags += "(${spec.label})"
        }
    }
    /**
     * Returns null when nothing matched, otherwise the labels joined by spaces, e.g. "(vost)
     * (fhd)".
     */
    return tags.takeIf { it.isNotEmpty() }?.joinToString(" ")
}
