package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

import java.io.File

/**
 * Charge lazy le programme d'UN pays (ou la page d'accueil globale pour countryPath vide).
 * Réutilise le cache disque de TvProgrammeComSnapshotStore (fichier `tv_programme_<code>.json`).
 */
suspend fun loadCountry(countryPath: String, context: Context): List<ExternalTvProgram> {
    // Example: blank gives "today", "/fr-be/" gives "fr_be".
    val code = if (countryPath.isBlank()) "today" else countryPath.trim('/').replace('-', '_')
    val dir = File(context.filesDir, "program_guide_cache").apply { mkdirs() }
    val cacheFile = File(dir, "tv_programme_${code}.json")
    val cached = TvProgrammeComSnapshotStore.readCache(cacheFile)
    // Cache valable 6 h.
    if (cached != null && System.currentTimeMillis() - cached.createdAtMs <= 21_600_000L) {
        // Cache encore frais : on recharge quand même la carte chaîne en mémoire.
        TvProgrammeComSnapshotStore.mergeChannelPages(cached.channelPages)
        return cached.items
    }

    // The URL uses the raw path, not the normalized code.
    val url = "https://tv-programme.com/$countryPath"
    // Fetch and parse failures propagate to the caller here.
    val html = TvProgrammeComSnapshotStore.fetchHtml(url)
    val (items, channelPages) = TvProgrammeComSnapshotStore.parseHomePage(html)
    TvProgrammeComSnapshotStore.mergeChannelPages(channelPages)
    // Writes even an empty item list, with its channel map.
    TvProgrammeComSnapshotStore.writeCache(cacheFile, items, channelPages)
    return items
}
