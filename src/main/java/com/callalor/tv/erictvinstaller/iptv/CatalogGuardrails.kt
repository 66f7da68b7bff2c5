package com.callalor.tv.erictvinstaller.iptv

/**
 * Garde-fous du catalogue : quand un catalogue écrit avant le format atomique peut être repris
 * tel quel au démarrage, sans nouvelle synchronisation complète.
 */
object CatalogGuardrails {
    /** `<type>_catalog_complete_<playlist id>`: set once a full download of [type] finished. */
    fun legacyCatalogCompleteKey(type: String, playlistId: String): String =
        "${type.trim().lowercase()}_catalog_complete_${playlistId.trim()}"

    /**
     * Promotion needs a configured playlist with its database, no interrupted stage, a recorded
     * startup sync, and each type whole: live always with rows; films and series with rows, or
     * validated empty.
     */
    fun canPromoteLegacyStartupCatalog(evidence: LegacyStartupCatalogEvidence): Boolean =
        evidence.playlistConfigured &&
            evidence.databaseExists &&
            !evidence.hasStageInProgress &&
            evidence.startupSyncMs > 0L &&
            isWhole(evidence.live, mayBeEmpty = false) &&
            isWhole(evidence.vod, mayBeEmpty = true) &&
            isWhole(evidence.series, mayBeEmpty = true)

    private fun isWhole(type: LegacyCatalogTypeEvidence, mayBeEmpty: Boolean): Boolean {
        // A marker written false is an atomic download that never finished.
        if (type.atomicMarkerPresent && !type.atomic) return false
        if (type.activeCount == 0) return mayBeEmpty && type.validatedEmpty
        return type.categoryCount > 0 &&
            type.lastSyncMs > 0L &&
            type.catalogComplete &&
            type.allActiveCategoriesKnown &&
            type.allActiveCategoriesStamped &&
            type.activeWithoutCategoryCount == 0
    }
}
