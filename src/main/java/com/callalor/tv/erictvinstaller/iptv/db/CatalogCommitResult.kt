package com.callalor.tv.erictvinstaller.iptv.db

/**
 * Résultat d'un commit : nombre d'items + ensemble des `category_id` actifs.
 */
data class CatalogCommitResult(val itemCount: Int, val activeCategoryIds: Set<Int>)
