package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

/*
 * Groupes de plateformes (films, séries) : réglages par abonnement et comptes des analyses.
 * Keys are `<type>_platform_<what>_<playlist id>`, e.g. `vod_platform_groups_enabled_p1`.
 */
private fun platformKey(what: String, playlistId: String, type: ContentType) =
    "${type.name.lowercase()}_platform_${what}_${playlistId.trim()}"

internal fun readPlatformGroupsEnabled(prefs: SharedPreferences, playlistId: String, type: ContentType): Boolean =
    prefs.getBoolean(platformKey("groups_enabled", playlistId, type), false)

internal fun writePlatformGroupsEnabled(prefs: SharedPreferences, playlistId: String, type: ContentType, enabled: Boolean) {
    prefs.edit().putBoolean(platformKey("groups_enabled", playlistId, type), enabled).apply()
}

/** Whether the user confirmed the first-activation warm-up dialog for this type. */
internal fun hasPlatformWarmupBeenAcknowledged(prefs: SharedPreferences, playlistId: String, type: ContentType): Boolean =
    prefs.getBoolean(platformKey("warmup_ack", playlistId, type), false)

internal fun setPlatformWarmupAcknowledged(prefs: SharedPreferences, playlistId: String, type: ContentType, acknowledged: Boolean = true) {
    prefs.edit().putBoolean(platformKey("warmup_ack", playlistId, type), acknowledged).apply()
}

/** Version of the platform rules the stored analyses were made with; 0 when never stamped. */
internal fun readPlatformRulesVersion(prefs: SharedPreferences, playlistId: String, type: ContentType): Int =
    prefs.getInt(platformKey("rules_version", playlistId, type), 0)

internal fun writePlatformRulesVersion(prefs: SharedPreferences, playlistId: String, type: ContentType, version: Int) {
    prefs.edit().putInt(platformKey("rules_version", playlistId, type), version).apply()
}

/** New rules: the analyses made with the old ones are dropped, so the next scan makes them again. */
internal suspend fun upgradePlatformRules(vod: Boolean, catalogDao: IptvDao, series: Boolean) {
    if (vod) catalogDao.deletePlatformAnalyses(ContentType.VOD.name)
    if (series) catalogDao.deletePlatformAnalyses(ContentType.SERIES.name)
}

/** Stored analyses of [type]: how many rows, and how many per platform key. */
private suspend fun loadPlatformScanCounts(dao: IptvDao, type: ContentType): Pair<Int, Map<String, Int>> =
    dao.countActivePlatformAnalyses(type.name) to dao.getActivePlatformAnalysisCounts(type.name)
        .mapNotNull { row -> row.platformKey?.takeIf { it.isNotBlank() }?.let { it to row.itemCount } }.toMap()

internal suspend fun loadVodPlatformScanCounts(dao: IptvDao) = loadPlatformScanCounts(dao, ContentType.VOD)

internal suspend fun loadSeriesPlatformScanCounts(dao: IptvDao) = loadPlatformScanCounts(dao, ContentType.SERIES)
