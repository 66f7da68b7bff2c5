package com.callalor.tv.erictvinstaller.iptv

fun SportsResultsFeed.snapshot(
    period: SportsResultsPeriod,
    disciplineId: String?,
): SportsResultsSnapshot {
    val statuses = when (period) {
        SportsResultsPeriod.LIVE -> setOf(SportsResultsStatus.LIVE)
        SportsResultsPeriod.TODAY -> setOf(
            SportsResultsStatus.LIVE,
            SportsResultsStatus.FINISHED,
            SportsResultsStatus.UPCOMING,
        )
        // YESTERDAY and WEEK select no status, so their snapshot always has no sections, while
        // labels and liveCount still come from the feed.
        SportsResultsPeriod.YESTERDAY,
        SportsResultsPeriod.WEEK,
        -> emptySet()
        SportsResultsPeriod.UPCOMING -> setOf(SportsResultsStatus.UPCOMING)
    }
    val sections = if (statuses.isEmpty()) {
        emptyList()
    } else {
        this.sections
            .filter { disciplineId == null || it.disciplineId == disciplineId }
            .map { section ->
                section.copy(matches = section.matches.filter { it.status in statuses })
            }
            .filter { it.matches.isNotEmpty() }
    }
    return SportsResultsSnapshot(
        dateLabel = dateLabel,
        updatedLabel = updatedLabel,
        liveCount = liveCount,
        sections = sections,
    )
}
