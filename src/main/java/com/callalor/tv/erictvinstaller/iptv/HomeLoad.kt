/*
 * Refreshes the home screen in stages and writes each stage into sections and loading. It first
 * shows a cached snapshot, either preloaded or read from prefs. It then builds fast sections from
 * favorites and playbacks and adds cached slow rails. Unless a low-RAM Fire TV is still in its
 * cold-start window, it then builds the slow sections and publishes the final filtered list. Each
 * publish goes through mergeVisibleDailySection, and the last two stages persist their result
 * under homeCachePersistMutex, the same lock that guards the cache read.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.callalor.tv.erictvinstaller.iptv.db.FavoriteEntity
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Orchestration complète d'un refresh d'accueil : snapshot instantané (cache), puis
 * phase rapide (favoris et lectures), rails lents mis en cache si besoin,
 * budget cold-start, et finalisation avec section quotidienne et persistance du cache.
 */
internal suspend fun homeLoad(
    prefs: SharedPreferences,
    activeUserProfileId: String,
    activePlaylistId: String,
    initialHomeCacheHolder: Array<List<HomeSection>?>,
    catalogDao: IptvDao,
    appLaunchElapsedRealtimeMs: Long,
    homeCacheScope: String,
    unlockedParentalCategories: Set<String>,
    sections: MutableState<List<HomeSection>>,
    loading: MutableState<Boolean>,
    favorites: State<List<FavoriteEntity>>,
    playbacks: State<List<PlaybackEntity>>
) {
    // The visibility filter is loaded once and reused by all three filtering steps below.
    val visibility = ContentVisibilityFilter.load(prefs, activeUserProfileId, activePlaylistId)
    // Le snapshot préchargé n'est consommé qu'une seule fois.
    val initialHome = initialHomeCacheHolder[0] ?: homeCachePersistMutex.withLock {
        withContext(Dispatchers.IO) {
            HomeEngine.readCachedHomeSections(prefs, activeUserProfileId, homeCacheScope)
        }
    }
    // Clearing the holder makes any later refresh read from prefs instead of reusing this
    // preloaded snapshot.
    initialHomeCacheHolder[0] = null
    // With no cache, the spinner stays on until a later stage publishes. Otherwise the cached
    // sections show right away.
    if (initialHome.isEmpty()) loading.value = true else {
        val cached = withContext(Dispatchers.IO) {
            filterVisibleCachedHome(visibility, prefs, activeUserProfileId, catalogDao, initialHome, unlockedParentalCategories)
        }
        sections.value =
            mergeVisibleDailySection(
                prefs,
                sections,
                activeUserProfileId,
                activePlaylistId,
                catalogDao,
                unlockedParentalCategories,
                cached
            )
        loading.value = false
    }
    val local = HomeEngine.buildFast(prefs, activeUserProfileId, activePlaylistId, favorites.value, playbacks.value, catalogDao)
    // These keys are passed to both the slow-cache lookup and buildSlow as existing keys.
    val fastKeys = local.mapTo(mutableSetOf()) { it.key }
    val slowCached = withContext(Dispatchers.IO) {
        loadCachedSlowSections(prefs, activeUserProfileId, homeCacheScope, fastKeys)
    }
    val localVisible = withContext(Dispatchers.IO) {
        filterFastWithCachedSlow(visibility, prefs, activeUserProfileId, catalogDao, local, slowCached, unlockedParentalCategories)
    }
    // Un accueil déjà affiché depuis le cache n'est pas remplacé par la seule phase rapide.
    if (initialHome.isEmpty() || slowCached.isNotEmpty()) {
        // Publishing and persisting share one lock, so the saved snapshot is exactly what was just
        // shown.
        homeCachePersistMutex.withLock {
            sections.value =
                mergeVisibleDailySection(
                    prefs,
                    sections,
                    activeUserProfileId,
                    activePlaylistId,
                    catalogDao,
                    unlockedParentalCategories,
                    localVisible
                )
            val snapshot = sections.value
            // NonCancellable lets the cache write finish even if the refresh coroutine is
            // cancelled during it.
            withContext(NonCancellable + Dispatchers.IO) {
                HomeEngine.persistHomeSections(prefs, activeUserProfileId, homeCacheScope, snapshot)
            }
        }
        loading.value = false
    }
    if (DeviceProfile.isLowRamFireTv()) {
        // When the remaining delay against the 60000 ms budget is positive, the slow phase is
        // skipped and the earlier stages stay on screen.
        val remaining = remainingColdStartDelayMs(appLaunchElapsedRealtimeMs, 60000L)
        if (remaining > 0L) {
            loading.value = false
            return
        }
    }

    val remoteAndDb = HomeEngine.buildSlow(
        prefs = prefs, profileId = activeUserProfileId, playlistName = homeCacheScope, playlistId = activePlaylistId,
        favorites = favorites.value, playbacks = playbacks.value, catalogDao = catalogDao, existingKeys = fastKeys, cachedSlowSections = slowCached
    )
    // If the slow phase adds nothing and a cached home is already shown, that home is kept rather
    // than replaced.
    if (remoteAndDb.isEmpty() && initialHome.isNotEmpty()) {
        loading.value = false
        return
    }
    // Fast and slow sections are filtered together to form the final list.
    val merged = withContext(Dispatchers.IO) {
        filterFinalSections(
            visibility,
            prefs,
            activeUserProfileId,
            catalogDao,
            local,
            remoteAndDb,
            unlockedParentalCategories
        )
    }
    homeCachePersistMutex.withLock {
        sections.value =
            mergeVisibleDailySection(
                prefs,
                sections,
                activeUserProfileId,
                activePlaylistId,
                catalogDao,
                unlockedParentalCategories,
                merged
            )
        val snapshot = sections.value
        withContext(NonCancellable + Dispatchers.IO) {
            HomeEngine.persistHomeSections(prefs, activeUserProfileId, homeCacheScope, snapshot)
        }
    }
    // Every path that reaches the end clears loading, including when earlier stages never did.
    loading.value = false
}
