package com.callalor.tv.erictvinstaller.iptv

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Contenu lu par le player au moment de l appui sur diagnostic.
 *
 * Pur (aucune dependance Android). L identite est relevee depuis l url
 * (dernier segment) et les identifiants fournis par la playlist.
 *
 * @param key identifiant d un programme, pour relier des mesures du meme flux.
 * @param historyKey cle d un contenu dans l historique, le timeshift y etant
 *   confondu avec le direct.
 */
data class DiagnosticContent(
    val type: String = "",
    val streamId: Int? = null,
    val seriesId: Int? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val extension: String? = null,
    val programStartMs: Long? = null,
    val durationMs: Long = 0,
    val positionMs: Long = -1,
    val key: String = "",
    val historyKey: String = "",
) {

    /**
     * L etat du contenu au moment de l appui. L extension reellement servie
     * prime sur celle lue dans l url.
     */
    fun atPress(
        durationMs: Long,
        positionMs: Long,
        playedExtension: String? = null,
    ): DiagnosticContent = copy(
        extension = playedExtension ?: extension,
        durationMs = durationMs.coerceAtLeast(0),
        positionMs = if (positionMs >= 0) positionMs else -1,
    )

    /** Ligne "Contenu :" du rapport. Champs absents = champs omis. */
    fun line(zone: TimeZone = TimeZone.getDefault()): String {
        val parts = ArrayList<String>()
        if (type.isNotBlank()) parts.add("type $type")
        // The number is always reported, as "numero inconnu" when absent, unlike the other
        // optional fields.
        parts.add(streamId?.let { "numero $it" } ?: "numero inconnu")
        if (extension != null) parts.add("fichier $extension")
        if (seriesId != null) parts.add("serie $seriesId")
        if (season != null) parts.add("saison $season")
        if (episode != null) parts.add("episode $episode")
        if (programStartMs != null) {
            // Z prints the numeric offset of the given zone, so the report shows which zone the
            // time is in.
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.FRANCE)
            fmt.timeZone = zone
            parts.add("debut du programme ${fmt.format(Date(programStartMs))}")
        }
        if (durationMs > 0) parts.add("duree ${span(durationMs)}")
        if (positionMs >= 0) parts.add("position ${span(positionMs)}")
        return "Contenu : " + parts.joinToString(" · ")
    }

    companion object {
        const val TYPE_LIVE = "direct"

        private val typePattern = Regex("^[A-Za-z0-9_-]{1,16}$")
        private val xtreamSegmentPattern = Regex("^(\\d{1,10})(?:\\.([A-Za-z0-9]{1,5}))?$")

        fun from(
            contentType: String?,
            contentId: Int?,
            url: String?,
            liveStreamId: Int? = null,
            seriesId: Int? = null,
            season: Int? = null,
            episode: Int? = null,
            programStartMs: Long? = null,
            title: String? = null,
        ): DiagnosticContent {
            val type = cleanType(contentType)
            val fromUrl = lastSegment(url)
            // Stream id priority: a positive contentId, then the url segment (ignored for
            // TRAILER), then liveStreamId only for the live type. Zero or negative ids fall
            // through to the next source.
            val streamId = contentId?.takeIf { it > 0 }
                ?: fromUrl.first?.takeIf { !type.equals("TRAILER", ignoreCase = true) }
                ?: liveStreamId?.takeIf { it > 0 && type == TYPE_LIVE }
            val isProgramContent = type == "REPLAY" || type == "TIMESHIFT"
            // The start time is kept only when positive and only for replay or timeshift. For
            // every other type it is dropped.
            val triageProgramStartMs = programStartMs?.takeIf { it > 0 && isProgramContent }
            // Without a stream id, the key uses the title hash. A null title gives "t0", so every
            // untitled, unnumbered content shares one key.
            val identifier = streamId?.toString() ?: "t${title?.hashCode() ?: 0}"
            // Appending the programme start keeps two airings of the same replay stream apart,
            // e.g. "REPLAY:42:1700000000000".
            val replayInstance = if (type == "REPLAY" && triageProgramStartMs != null) {
                ":$triageProgramStartMs"
            } else {
                ""
            }
            val exactKey = "$type:$identifier$replayInstance"
            // Timeshift is folded into live here only. Stream 42 gets key "TIMESHIFT:42" but
            // historyKey "direct:42".
            val recurringKey = "${if (type == "TIMESHIFT") TYPE_LIVE else type}:$identifier$replayInstance"
            return DiagnosticContent(
                type = type,
                streamId = streamId,
                seriesId = seriesId?.takeIf { it > 0 },
                season = season?.takeIf { it >= 0 },
                episode = episode?.takeIf { it >= 0 },
                extension = fromUrl.second,
                programStartMs = triageProgramStartMs,
                key = exactKey,
                historyKey = recurringKey,
            )
        }

        internal fun cleanType(raw: String?): String {
            val value = raw?.trim().orEmpty()
            return when {
                // A null or blank type is treated as live. A type outside the pattern becomes
                // "autre".
                value.isEmpty() -> TYPE_LIVE
                value.matches(typePattern) -> value
                else -> "autre"
            }
        }

        /**
         * Identifiant et extension du dernier segment d une url, ou
         * (null, null) si ce segment n est pas un identifiant numerique.
         */
        internal fun lastSegment(url: String?): Pair<Int?, String?> {
            val path = url?.trim()
                ?.substringBefore('?')?.substringBefore('#')
                ?.takeIf { it.contains("://") }
                ?.substringAfter("://")
                ?.takeIf { it.contains('/') }
                ?.substringAfterLast('/')
                ?: return null to null
            val matched = xtreamSegmentPattern.matchEntire(path) ?: return null to null
            // Ten digits can exceed Int range. toIntOrNull rejects those and takeIf rejects 0,
            // both giving (null, null).
            val id = matched.groupValues[1].toIntOrNull()?.takeIf { it > 0 }
                ?: return null to null
            val ext = matched.groupValues[2].takeIf { it.isNotEmpty() }?.lowercase(Locale.US)
            return id to ext
        }

        internal fun span(ms: Long): String {
            // Fractions of a second are truncated: 3725999 ms gives "1 h 2 min 5 s".
            val total = ms.coerceAtLeast(0) / 1000
            val h = total / 3600
            val m = (total % 3600) / 60
            val s = total % 60
            return when {
                h > 0 -> "$h h $m min $s s"
                m > 0 -> "$m min $s s"
                else -> "$s s"
            }
        }
    }
}
