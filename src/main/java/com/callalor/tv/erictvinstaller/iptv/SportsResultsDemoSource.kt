/*
 * Provides a fixed demonstration implementation of SportsResultsSource whose data never changes at
 * runtime. It holds two lists: six disciplines and a catalogue of six sections, one per
 * discipline. `snapshot` builds a snapshot from these lists. It first turns the requested period
 * into a set of allowed match statuses. It then filters the catalogue by discipline and by status,
 * and adds a date label computed from the current day. No state changes between calls, so repeated
 * calls with the same arguments differ only in the date label.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Source d'exemple, les données étant figées par construction.
 */
object SportsResultsDemoSource : SportsResultsSource {
    /**
     * Each id here equals the disciplineId of exactly one catalogue section, and each colour
     * equals that section's accentArgb. A new discipline needs a matching section with the same
     * id, or filtering on that id in `snapshot` will always return no sections.
     */
    override val disciplines: List<SportsResultsDiscipline> = listOf(
        SportsResultsDiscipline("football", "Football", 0xFF4C9BFFL),
        SportsResultsDiscipline("rugby", "Rugby", 0xFFFF8A5CL),
        SportsResultsDiscipline("tennis", "Tennis", 0xFFFFD34DL),
        SportsResultsDiscipline("basket", "Basket", 0xFFFF6B5CL),
        SportsResultsDiscipline("f1", "F1", 0xFFFF4D4FL),
        SportsResultsDiscipline("cyclisme", "Cyclisme", 0xFF7BE0A8L),
    )

    /**
     * Each match id is prefixed by its section id. Upcoming matches build teams from only a name
     * and a colour. The F1 and cycling entries pass rankings through the named scoreLabel argument
     * instead of a numeric score.
     */
    private val catalogue: List<SportsResultsSection> = listOf(
        // --- Football ---
        SportsResultsSection(
            id = "demo_football_l1",
            disciplineId = "football",
            sportName = "Football",
            competition = "Ligue 1 · 9e journée",
            accentArgb = 0xFF4C9BFFL,
            matches = listOf(
                SportsResultsMatch(
                    "demo_football_l1_1", SportsResultsStatus.LIVE, "En direct", "67'",
                    "beIN SPORTS 1",
                    SportsResultsTeam("Paris SG", 0xFF1B2A6BL, 2),
                    SportsResultsTeam("Marseille", 0xFF3FB4E6L, 1),
                ),
                SportsResultsMatch(
                    "demo_football_l1_2", SportsResultsStatus.FINISHED, "Terminé", "17:00",
                    "Prime Video",
                    SportsResultsTeam("Lyon", 0xFFD32F3AL, 1),
                    SportsResultsTeam("Monaco", 0xFFE03A45L, 3),
                ),
                SportsResultsMatch(
                    "demo_football_l1_3", SportsResultsStatus.FINISHED, "Terminé", "15:00",
                    "beIN SPORTS 2",
                    SportsResultsTeam("Lens", 0xFFF2C230L, 2),
                    SportsResultsTeam("Rennes", 0xFFD9202AL, 2),
                ),
                SportsResultsMatch(
                    "demo_football_l1_4", SportsResultsStatus.UPCOMING, "À venir", "21:00",
                    "Canal+ Foot",
                    SportsResultsTeam("Lille", 0xFFE23A3AL),
                    SportsResultsTeam("Nice", 0xFF2B2B2BL),
                ),
            ),
            extraCount = 4,
        ),
        // --- Rugby ---
        SportsResultsSection(
            id = "demo_rugby_top14",
            disciplineId = "rugby",
            sportName = "Rugby",
            competition = "Top 14 · 7e journée",
            accentArgb = 0xFFFF8A5CL,
            matches = listOf(
                SportsResultsMatch(
                    "demo_rugby_top14_1", SportsResultsStatus.LIVE, "En direct", "58'",
                    "Canal+ Sport",
                    SportsResultsTeam("Toulouse", 0xFFE2453AL, 18),
                    SportsResultsTeam("La Rochelle", 0xFF1B4DA8L, 12),
                ),
                SportsResultsMatch(
                    "demo_rugby_top14_2", SportsResultsStatus.FINISHED, "Terminé", "16:30",
                    "Canal+ Sport 360",
                    SportsResultsTeam("Bordeaux", 0xFF8E2B3AL, 24),
                    SportsResultsTeam("Toulon", 0xFFE04A2AL, 20),
                ),
                SportsResultsMatch(
                    "demo_rugby_top14_3", SportsResultsStatus.UPCOMING, "À venir", "21:05",
                    "Canal+ Sport",
                    SportsResultsTeam("Racing 92", 0xFF3FA2E6L),
                    SportsResultsTeam("Clermont", 0xFF2F6BD6L),
                ),
            ),
            extraCount = 2,
        ),
        // --- Tennis ---
        SportsResultsSection(
            id = "demo_tennis_atp",
            disciplineId = "tennis",
            sportName = "Tennis",
            competition = "ATP Masters · 8e de finale",
            accentArgb = 0xFFFFD34DL,
            matches = listOf(
                SportsResultsMatch(
                    "demo_tennis_atp_1", SportsResultsStatus.LIVE, "En direct", "2e set",
                    "Prime Video",
                    SportsResultsTeam("C. Alcaraz", 0xFFE0A32AL, 1),
                    SportsResultsTeam("J. Sinner", 0xFF3F8FE6L, 0),
                ),
                SportsResultsMatch(
                    "demo_tennis_atp_2", SportsResultsStatus.FINISHED, "Terminé", "14:20",
                    "Eurosport 1",
                    SportsResultsTeam("N. Djokovic", 0xFF3A7FD5L, 2),
                    SportsResultsTeam("H. Rune", 0xFFD34A9AL, 0),
                ),
                SportsResultsMatch(
                    "demo_tennis_atp_3", SportsResultsStatus.UPCOMING, "À venir", "19:30",
                    "Eurosport 2",
                    SportsResultsTeam("A. Fils", 0xFF4CC2A8L),
                    SportsResultsTeam("A. Zverev", 0xFF9A6BD6L),
                ),
            ),
            extraCount = 3,
        ),
        // --- Basket ---
        SportsResultsSection(
            id = "demo_basket_elite",
            disciplineId = "basket",
            sportName = "Basket",
            competition = "Betclic Élite · 5e journée",
            accentArgb = 0xFFFF6B5CL,
            matches = listOf(
                SportsResultsMatch(
                    "demo_basket_elite_1", SportsResultsStatus.LIVE, "En direct", "Q3 04:12",
                    "Sport en France",
                    SportsResultsTeam("Monaco", 0xFFD32F3AL, 62),
                    SportsResultsTeam("ASVEL", 0xFF2F5FD6L, 58),
                ),
                SportsResultsMatch(
                    "demo_basket_elite_2", SportsResultsStatus.FINISHED, "Terminé", "20:00",
                    "DAZN",
                    SportsResultsTeam("Paris Basket", 0xFF2B2B2BL, 88),
                    SportsResultsTeam("Cholet", 0xFFE0A32AL, 79),
                ),
                SportsResultsMatch(
                    "demo_basket_elite_3", SportsResultsStatus.UPCOMING, "À venir", "20:30",
                    "Sport en France",
                    SportsResultsTeam("Nanterre", 0xFF3FA2E6L),
                    SportsResultsTeam("Le Mans", 0xFFE2453AL),
                ),
            ),
            extraCount = 2,
        ),
        // --- F1 ---
        SportsResultsSection(
            id = "demo_f1_mondial",
            disciplineId = "f1",
            sportName = "F1",
            competition = "Championnat du monde · GP de Monaco",
            accentArgb = 0xFFFF4D4FL,
            matches = listOf(
                SportsResultsMatch(
                    "demo_f1_mondial_1", SportsResultsStatus.FINISHED, "Terminé", "15:00",
                    "Canal+",
                    SportsResultsTeam("M. Verstappen", 0xFF1B4DE4L, scoreLabel = "1er"),
                    SportsResultsTeam("L. Norris", 0xFFFF8A00L, scoreLabel = "2e"),
                ),
            ),
            extraCount = 0,
        ),
        // --- Cyclisme ---
        SportsResultsSection(
            id = "demo_cyclisme_tdf",
            disciplineId = "cyclisme",
            sportName = "Cyclisme",
            competition = "Tour de France · 12e étape",
            accentArgb = 0xFF7BE0A8L,
            matches = listOf(
                SportsResultsMatch(
                    "demo_cyclisme_tdf_1", SportsResultsStatus.FINISHED, "Terminé", "17:24",
                    "France 2",
                    SportsResultsTeam("T. Pogacar", 0xFFE0A32AL, scoreLabel = "1er"),
                    SportsResultsTeam("J. Vingegaard", 0xFFF2E24DL, scoreLabel = "2e"),
                ),
                SportsResultsMatch(
                    "demo_cyclisme_tdf_2", SportsResultsStatus.UPCOMING, "À venir", "13:10",
                    "France 3",
                    SportsResultsTeam("T. Pogacar", 0xFFE0A32AL),
                    SportsResultsTeam("J. Vingegaard", 0xFFF2E24DL),
                ),
            ),
            extraCount = 0,
        ),
    )

    /**
     * Filtering runs in a fixed order: discipline first, then match status per section, then
     * removal of sections left with no matches. A null disciplineId keeps every section, and an id
     * absent from the catalogue yields an empty list. For example, LIVE with "tennis" keeps only
     * the Alcaraz–Sinner match. UPCOMING with "f1" returns no sections, because the only F1 entry
     * is finished.
     */
    override fun snapshot(period: SportsResultsPeriod, disciplineId: String?): SportsResultsSnapshot {
        // Sélection du statut des rencontres selon la période.
        val allowedStatuses: Set<SportsResultsStatus> = when (period) {
            // Only matches currently in progress pass; across the whole catalogue that is one each
            // in football, rugby, tennis and basket.
            SportsResultsPeriod.LIVE -> setOf(SportsResultsStatus.LIVE)
            // Today keeps every status, so each section comes back with its full match list.
            SportsResultsPeriod.TODAY ->
                setOf(SportsResultsStatus.LIVE, SportsResultsStatus.FINISHED, SportsResultsStatus.UPCOMING)
            // Only finished matches pass, so every section keeps at least one match; football
            // keeps Lyon–Monaco and Lens–Rennes.
            SportsResultsPeriod.YESTERDAY -> setOf(SportsResultsStatus.FINISHED)
            // The allowed set is the same as for YESTERDAY; the two periods differ only in whether
            // extraCount survives below.
            SportsResultsPeriod.WEEK -> setOf(SportsResultsStatus.FINISHED)
            // Sections with no upcoming match drop out entirely, which removes the F1 section
            // here.
            SportsResultsPeriod.UPCOMING -> setOf(SportsResultsStatus.UPCOMING)
        }

        // Filtre période + discipline.
        val sections = catalogue
            .filter { section -> disciplineId == null || section.disciplineId == disciplineId }
            .map { section ->
                section.copy(
                    matches = section.matches.filter { match -> match.status in allowedStatuses },
                    extraCount = if (period == SportsResultsPeriod.TODAY || period == SportsResultsPeriod.WEEK) {
                        // extraCount is kept only for TODAY and WEEK and is set to 0 otherwise.
                        // For example, football under WEEK shows its two finished matches and
                        // still reports 4 extra. The same section under YESTERDAY reports 0.
                        section.extraCount
                    } else 0,
                )
            }
            .filter { section -> section.matches.isNotEmpty() }

        // The label always reflects the device's current day, whatever period was requested,
        // including YESTERDAY and WEEK.
        val dateLabel = demoDateLabel()
        // This text is fixed and is not derived from any stored timestamp.
        val updatedLabel = "mise à jour il y a 2 min (données de démonstration)"
        // The count runs over the full catalogue, not over the filtered sections. With this data
        // it is 4 for every period and discipline, even when `sections` ends up empty.
        val liveCount = catalogue.sumOf { section ->
            section.matches.count { match -> match.status == SportsResultsStatus.LIVE }
        }

        // The snapshot can carry an empty section list while liveCount and the labels are still
        // filled in.
        return SportsResultsSnapshot(
            dateLabel = dateLabel,
            updatedLabel = updatedLabel,
            liveCount = liveCount,
            sections = sections,
        )
    }

    /** « Lundi 11 mai » : date du jour en français, première lettre en capitale. */
    private fun demoDateLabel(): String {
        // A new formatter is created on each call, so no formatter instance is shared between
        // callers. Any exception thrown while formatting is caught and turned into an empty
        // string.
        val raw = runCatching {
            SimpleDateFormat("EEEE d MMMM", Locale.FRANCE).format(Date())
        }.getOrDefault("")
        // An empty result skips the capitalisation step and goes straight back to the caller as an
        // empty label.
        if (raw.isEmpty()) return ""
        // Only the first character changes, and only if it is lowercase; a leading "mardi" becomes
        // "Mardi", and the rest of the label is left as formatted.
        return raw.replaceFirstChar {
            if (it.isLowerCase()) it.titlecase(Locale.FRANCE) else it.toString()
        }
    }
}
