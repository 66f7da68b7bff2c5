package com.callalor.tv.erictvinstaller.iptv

/**
 * Evidence sémantique par type de catalogue (live/vod/series).
 */
data class LegacyCatalogTypeEvidence(
    val activeCount: Int,
    val categoryCount: Int,
    val lastSyncMs: Long,
    val atomicMarkerPresent: Boolean = false,
    val atomic: Boolean = false,
    val validatedEmpty: Boolean = false,
    /** Catalogue complet. */
    val catalogComplete: Boolean = true,
    /** Toutes les catégories actives sont connues. */
    val allActiveCategoriesKnown: Boolean = true,
    /** Chaque catégorie a au moins un flux actif. */
    val allCategoriesHaveActiveStreams: Boolean = true,
    /** Toutes les catégories actives sont marquées. */
    val allActiveCategoriesStamped: Boolean = true,
    /** Nombre d'éléments actifs sans catégorie. */
    val activeWithoutCategoryCount: Int = 0
)
