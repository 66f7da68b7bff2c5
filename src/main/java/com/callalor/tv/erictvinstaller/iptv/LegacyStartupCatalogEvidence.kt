package com.callalor.tv.erictvinstaller.iptv

/**
 * Preuve pure de contexte de startup legacy (sans I/O).
 */
data class LegacyStartupCatalogEvidence(
    val playlistConfigured: Boolean,
    val databaseExists: Boolean,
    val hasStageInProgress: Boolean,
    val startupSyncMs: Long,
    val live: LegacyCatalogTypeEvidence,
    val vod: LegacyCatalogTypeEvidence,
    val series: LegacyCatalogTypeEvidence
)
