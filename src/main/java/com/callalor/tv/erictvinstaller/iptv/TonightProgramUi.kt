/*
 * Immutable value holder for one guide program entry, carrying its title, start time, artwork,
 * labels and optional end, replay, summary, ranking and sport details.
 */
package com.callalor.tv.erictvinstaller.iptv

/**
 * Only the first six properties are required; the rest default to null, false or 0, so callers can
 * set just the ones they have by named arguments or copy, and equality compares every property.
 */
internal data class TonightProgramUi(
    val title: String,
    val startMs: Long,
    val imageUrl: String?,
    val genre: String?,
    val ageRating: String?,
    val flags: List<String>,
    val summary: String? = null,
    val aiType: String? = null,
    val isEvent: Boolean = false,
    val endMs: Long? = null,
    val replayStartMs: Long? = null,
    val replayTitle: String? = null,
    val replayEndMs: Long? = null,
    val fullSummary: String? = null,
    val majorProgram: Boolean = false,
    val principalRank: Int? = null,
    val sportStatus: String? = null,
    val sportLabel: String? = null,
    val sportCompetition: String? = null,
    val sportCompetitionKey: String? = null,
    val sportPriority: Int = 0,
    /** Guide key of the channel whose guide gave it. */
    val sourceGuideKey: String? = null,
)
