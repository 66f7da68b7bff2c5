package com.callalor.tv.erictvinstaller.iptv.sync

/**
 * Paramètres du travail progressif sur le catalogue selon le contexte (lecture active
 * ou non, appareil contraint ou non).
 *
 * - `streamBatchSize` : taille des lots de streams.
 * - `pauseBetweenBatchesMs` : pause entre deux lots.
 * - `maxProgressiveCategoriesPerRun` : nombre maximal de catégories progressives traitées
 *   par passe.
 */
data class CatalogGentleWorkProfile(val streamBatchSize: Int, val pauseBetweenBatchesMs: Long, val maxProgressiveCategoriesPerRun: Int)
