package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

import java.io.File
import java.util.concurrent.CancellationException

/**
 * Charge lazy le programme d'UNE chaîne pour le jour courant.
 * Réutilise le cache disque de TvProgrammeComSnapshotStore (fichier `tv_programme_day_{slug}.json`).
 */
suspend fun loadChannelDay(channelKey: String, context: Context): List<ExternalTvProgram> {
    // Unknown channel keys yield an empty list without any network request.
    val (channelName, url) = TvProgrammeComSnapshotStore.channelPages[channelKey]
        ?: return emptyList()
    // Example: "tf1 hd" becomes "tf1_hd"; capped at 48 characters.
    val slug = Regex("[^a-z0-9]+").replace(channelKey, "_").take(48).ifBlank { "chaine" }
    val dir = File(context.filesDir, "program_guide_cache").apply { mkdirs() }
    val cacheFile = File(dir, "tv_programme_day_$slug.json")
    val cached = TvProgrammeComSnapshotStore.readCache(cacheFile)
    // Cache valable 6 h, et seulement pour le jour local courant.
    if (cached != null &&
        System.currentTimeMillis() - cached.createdAtMs <= 21_600_000L &&
        TvProgrammeComSnapshotStore.isSameLocalDay(cached.createdAtMs)
    ) {
        return cached.items
    }
    val items = try {
        val html = TvProgrammeComSnapshotStore.fetchHtml(url)
        TvProgrammeComSnapshotStore.parseChannelDayPage(html, channelName)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        // Any other fetch or parse failure yields an empty list.
        emptyList()
    }
    // Empty results are not cached, so the next call retries.
    if (items.isNotEmpty()) {
        TvProgrammeComSnapshotStore.writeCache(cacheFile, items, emptyMap())
    }
    return items
}
