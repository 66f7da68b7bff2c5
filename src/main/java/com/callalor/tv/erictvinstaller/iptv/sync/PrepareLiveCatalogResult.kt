/*
 * Pairs a nullable error with a nullable prepared catalog, and nothing enforces that exactly one
 * is set.
 */
package com.callalor.tv.erictvinstaller.iptv.sync

internal data class PrepareLiveCatalogResult(
    val error: String?,
    val prepared: PreparedLiveCatalog?,
)
