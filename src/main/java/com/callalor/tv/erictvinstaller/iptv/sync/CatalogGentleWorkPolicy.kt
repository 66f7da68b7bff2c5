package com.callalor.tv.erictvinstaller.iptv.sync

/**
 * Détermine le profil de charge de travail en fonction du contexte.
 * - Profil "Normal" (idle) : vitesse maximale.
 * - Profil "Lecture" (playbackActive) : pauses pour laisser une marge à l'IO.
 * - Profil "Appareil faible" : économie d'IO, batches plus petits.
 * - Combo : double économie.
 */
object CatalogGentleWorkPolicy {
    fun profile(
        playbackActive: Boolean,
        constrainedDevice: Boolean,
    ): CatalogGentleWorkProfile = when {
        // The combined case must come first, or the playbackActive branch would match and skip the
        // smaller batch of 50.
        playbackActive && constrainedDevice -> CatalogGentleWorkProfile(
            streamBatchSize = 50,
            pauseBetweenBatchesMs = 150L,
            maxProgressiveCategoriesPerRun = 1,
        )
        playbackActive -> CatalogGentleWorkProfile(
            streamBatchSize = 100,
            pauseBetweenBatchesMs = 150L,
            maxProgressiveCategoriesPerRun = 1,
        )
        constrainedDevice -> CatalogGentleWorkProfile(
            streamBatchSize = 150,
            pauseBetweenBatchesMs = 30L,
            maxProgressiveCategoriesPerRun = 2,
        )
        else -> CatalogGentleWorkProfile(
            streamBatchSize = REGULAR_BATCH_SIZE,
            pauseBetweenBatchesMs = 0L,
            maxProgressiveCategoriesPerRun = Int.MAX_VALUE,
        )
    }

    /**
     * Used only by the idle, unconstrained profile, where Int.MAX_VALUE leaves the category count
     * per run uncapped.
     */
    private const val REGULAR_BATCH_SIZE: Int = 500
}
