package com.callalor.tv.erictvinstaller.iptv

/**
 * Source abstraite des résultats sportifs. L'écran consomme [snapshot].
 */
interface SportsResultsSource {
    /**
     * Offered disciplines; snapshot with a null disciplineId covers all of them at once.
     */
    val disciplines: List<SportsResultsDiscipline>

    /**
     * Résultats pour la période et la discipline demandées. [disciplineId] à
     * `null` signifie « toutes les disciplines ».
     */
    fun snapshot(period: SportsResultsPeriod, disciplineId: String?): SportsResultsSnapshot
}
