package com.callalor.tv.erictvinstaller.iptv

/**
 * Vue prête à afficher : sections + entêtes d'information.
 */
data class SportsResultsFeed(
    val dateLabel: String,
    val updatedLabel: String,
    val liveCount: Int,
    val disciplines: List<SportsResultsDiscipline>,
    val sections: List<SportsResultsSection>,
    /** Empreinte du document. */
    val signature: String,
)
