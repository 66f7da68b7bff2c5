/*
 * Builds the active profile's badge sets for search results from watched keys and stored playback
 * rows. Each read is wrapped in runCatching, so a failure gives empty data instead of an
 * exception.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import com.callalor.tv.erictvinstaller.iptv.db.UserDatabase

internal data class AiSearchLocalBadges(
    val watchedKeys: Set<String> = emptySet(),
    val resumeVodIds: Set<Int> = emptySet(),            // VOD progress >= 30s
    val inProgressSeriesIds: Set<Int> = emptySet(),     // series with any episode playback
) {
    companion object {
        val EMPTY: AiSearchLocalBadges = AiSearchLocalBadges()

        suspend fun load(
            context: Context,
        ): AiSearchLocalBadges {
            val prefs = context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
            val profileId = prefs.getString("active_user_profile_id", "").orEmpty()
            // With no active profile, return the shared EMPTY without reading the database.
            if (profileId.isBlank()) return EMPTY
            val watched = runCatching { WatchedStore.loadAll(prefs, profileId) }.getOrDefault(emptySet())
            val sourceId = prefs.getString("xtream_active_profile_id", "").orEmpty()
            val profile = runCatching {
                UserProfiles.load(prefs).firstOrNull { it.id == profileId }
            }.getOrNull()
            // The database key combines the profile id, the active source id and the matching
            // profile record, which is null if none matched or loading failed.
            val userDataProfileId = appRootUserDataProfileId(profileId, sourceId, profile)
            val playbacks = runCatching {
                UserDatabase.get(context, userDataProfileId).userDao().getAllPlaybacks()
            }.getOrDefault(emptyList())
            val resumeIds = HashSet<Int>()
            val seriesIds = HashSet<Int>()
            for (pb in playbacks) {
                // A VOD counts only with a known duration and at least 30 seconds played, so
                // 29_999 ms is skipped and 30_000 ms is kept.
                if (pb.contentType == "VOD" && pb.durationMs > 0 && pb.positionMs >= 30_000L) {
                    resumeIds.add(pb.contentId)
                } else if (pb.contentType == "EPISODE") {
                    pb.seriesId?.let { seriesIds.add(it) }
                }
            }
            return AiSearchLocalBadges(
                watchedKeys = watched,
                resumeVodIds = resumeIds,
                inProgressSeriesIds = seriesIds,
            )
        }
    }
}
