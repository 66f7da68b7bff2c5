/*
 * Bundles everything refreshWholePlatformGroup needs so a whole-group refresh can be started as a
 * suspend function of content type and group id. The constructor captures the repository, DAO,
 * cache, scan profile, priority, UI and platform state once. Each invocation supplies only the
 * type and group id and forwards all fourteen values to refreshWholePlatformGroup.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.sync.XtreamRepository

private class PlatformRefreshAction(
    private val xtreamRepo: XtreamRepository,
    private val uiState: AppRootUiState,
    private val vodInfoCache: VodInfoCache,
    private val catalogDao: IptvDao,
    private val platformScanProfile: PlatformScanProfile,
    private val userActionPriority: UserActionPriority,
    private val platformState: AppRootPlatformState,
    private val categoryController: AppRootCategoryParentalController,
    private val liveRadioCatalog: AppRootLiveRadioCatalogActions,
    private val playbackIdle: AppRootPlaybackIdleActions,
    private val syncOverlayState: MutableState<Pair<String, Float>?>,
    private val categoriesState: MutableState<List<XtreamCategory>>,
) : suspend (ContentType, String) -> Unit {
    override suspend fun invoke(type: ContentType, groupId: String) {
        // Arguments are passed by name, so the forwarding stays correct even if
        // refreshWholePlatformGroup's parameter order changes.
        refreshWholePlatformGroup(
            xtreamRepo = xtreamRepo,
            uiState = uiState,
            vodInfoCache = vodInfoCache,
            catalogDao = catalogDao,
            platformScanProfile = platformScanProfile,
            userActionPriority = userActionPriority,
            platformState = platformState,
            categoryController = categoryController,
            liveRadioCatalog = liveRadioCatalog,
            playbackIdle = playbackIdle,
            syncOverlayState = syncOverlayState,
            categoriesState = categoriesState,
            type = type,
            groupId = groupId,
        )
    }
}
