/*
 * Decides whether one program is kept for an evening window, from its signals, its duration and
 * whole-word markers found in a normalized title. shouldKeep requires overlap through
 * overlapsEvening, then applies rules in a fixed order: the event flag, filler rejection, the
 * server verdict, the rejected sport statuses, and last the minimum durations for each type.
 * Titles lose accents, are uppercased and become space-separated words, so the space-padded
 * markers match whole words only.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.text.Normalizer
import java.util.Locale

object TonightMajorProgramPolicy {

    fun shouldKeep(
        signals: TonightMajorProgramSignals,
        windowStartMs: Long,
        windowEndExclusiveMs: Long
    ): Boolean {
        // Programs outside the window are dropped before any other rule, events included.
        if (!overlapsEvening(signals.startMs, signals.endMs, windowStartMs, windowEndExclusiveMs)) return false
        if (signals.isEvent) return true

        val itemType = signals.type?.trim()?.uppercase(Locale.ROOT).orEmpty()
        val durationMinutes = signals.endMs?.takeIf { it > signals.startMs }?.let {
            ((it - signals.startMs) / 60_000L).toInt()
        }
        val normalizedTitle = normalize(signals.title)
        // This runs before serverPrincipal, so a server verdict of true cannot keep a filler
        // title.
        if (isOrdinaryFiller(normalizedTitle, itemType)) return false

        // A non-null server verdict decides the result and skips every rule below.
        signals.serverPrincipal?.let { return it }

        val sportStatus = signals.sportStatus?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (sportStatus == "rediffusion" || sportStatus == "magazine") return false

        // With no end, or an end not after the start, only highlighted programs or FILM, SERIE,
        // SPORT and SPECTACLE are kept.
        val duration = durationMinutes ?: return signals.highlighted || itemType in strongUnknownEndTypes
        return when (itemType) {
            "JEUNESSE" -> duration >= 60
            "FILM" -> duration >= 60
            "SERIE" -> duration >= 35
            "TELEREALITE" -> duration >= 45
            "DOCUMENTAIRE" -> duration >= 40
            "SPECTACLE" -> duration >= 45
            "EMISSION" -> duration >= 45
            "SPORT" -> {
                // A 45-minute "direct" match is kept; any other sport needs 60 minutes.
                val minimum = if (sportStatus == "direct") 30 else 60
                duration >= minimum
            }
            "INFO" -> duration >= 60 && isSpecialInformation(normalizedTitle)
            else -> duration >= 60
        }
    }

    fun overlapsEvening(
        startMs: Long,
        endMs: Long?,
        windowStartMs: Long,
        windowEndExclusiveMs: Long
    ): Boolean {
        if (startMs >= windowEndExclusiveMs) return false
        // A missing end counts as four hours after start, so a show starting three hours before
        // the window still overlaps.
        val effectiveEndMs = endMs?.takeIf { it > startMs } ?: (startMs + UNKNOWN_END_ALLOWANCE_MS)
        return effectiveEndMs > windowStartMs
    }

    private fun isOrdinaryFiller(normalizedTitle: String, type: String): Boolean {
        if (type in protectedFillerTypes) return false
        val padded = " $normalizedTitle "
        // Hard filler markers win, and news markers only count when no special-information marker
        // is present.
        if (hardFillerMarkers.any(padded::contains)) return true
        if (specialInformationMarkers.any(padded::contains)) return false
        return ordinaryNewsMarkers.any(padded::contains)
    }

    private fun isSpecialInformation(normalizedTitle: String): Boolean {
        val padded = " $normalizedTitle "
        return specialInformationMarkers.any(padded::contains)
    }

    private fun normalize(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(combiningMarks, "")
            .uppercase(Locale.ROOT)
            .replace(separators, " ")
            .trim()

    private const val UNKNOWN_END_ALLOWANCE_MS = 4L * 60L * 60L * 1000L

    private val combiningMarks = Regex("\\p{M}+")
    private val separators = Regex("[^A-Z0-9]+")

    private val protectedFillerTypes = setOf("FILM", "SERIE", "DOCUMENTAIRE", "SPORT", "SPECTACLE")
    private val strongUnknownEndTypes = setOf("FILM", "SERIE", "SPORT", "SPECTACLE")

    private val hardFillerMarkers = listOf(
        " METEO ", " MY MILLION ", " LOTO ", " KENO ", " EUROMILLIONS ",
        " EURO MILLIONS ", " TIRAGE ", " ASTRO ", " HOROSCOPE ", " TELEACHAT ",
        " PROGRAMME COURT ", " BANDE ANNONCE ", " FIN DES PROGRAMMES "
    )
    private val ordinaryNewsMarkers = listOf(
        " JOURNAL DE 20 ", " JOURNAL DE 13 ", " JOURNAL TELEVISE ",
        " 20 HEURES ", " JT ", " LE 20H "
    )
    private val specialInformationMarkers = listOf(
        " SPECIAL ", " SPECIALE ", " ELECTION ", " PRESIDENT ",
        " ALLOCUTION ", " DEBAT ", " SOIREE ELECTORALE "
    )
}
