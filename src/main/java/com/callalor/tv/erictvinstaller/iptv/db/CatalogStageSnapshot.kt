/*
 * Bundles a staged item count, mapped item count and fingerprint string.
 */
package com.callalor.tv.erictvinstaller.iptv.db

data class CatalogStageSnapshot(
    val itemCount: Int,
    val mappedItemCount: Int,
    val fingerprint: String,
)
