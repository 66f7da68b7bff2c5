/*
 * Gathers a fixed set of inputs into one constructor: grouped state bundles, a coroutine scope, a
 * background brush, two DAOs, an Xtream repository, playlist and XMLTV EPG stores, several caches,
 * and warm-up lists of favorites and playbacks. It also carries platform state and plain flags
 * such as D-pad, menu, fullscreen, DNS and internet readiness. Behaviour reaches callers in two
 * ways: controller objects listed under the existing comment, and function values for navigation,
 * loading and playback steps. The class adds no logic of its own, so all work happens in the
 * members it hands out.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

import androidx.compose.ui.graphics.Brush

import com.callalor.tv.erictvinstaller.iptv.db.FavoriteEntity
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity
import com.callalor.tv.erictvinstaller.iptv.db.UserDao
import com.callalor.tv.erictvinstaller.iptv.sync.XtreamRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Every property is a val with no default, so each argument must be supplied and can't be
 * reassigned later. Changed flags or timings, such as radioSleepRemainingMs, are therefore seen
 * only through a new instance, although the objects referenced may still change inside. This is a
 * plain class, not a data class, so two instances are equal only if they are the same object. The
 * suspend lambdas (loadXtream, loadStreamsFor, showXtreamFromCache and refreshWholePlatformGroup)
 * must be called from a coroutine, for example one launched in scope. showXtreamFromCache may
 * return null, which callers have to handle.
 */
internal class AppRootRenderLayerHostState(
    val context: Context,
    val baseState: AppRootBaseStateBundle,
    val navigationState: AppRootNavigationStateBundle,
    val connectionState: AppRootConnectionStateBundle,
    val playbackDetailsState: AppRootPlaybackDetailsStateBundle,
    val runtimeState: AppRootRuntimeStateBundle,
    val catalogUiState: AppRootCatalogUiStateBundle,
    val scope: CoroutineScope,
    val bg: Brush,
    val effectiveStartupMode: StartupMode,
    val userDao: UserDao,
    val catalogDao: IptvDao,
    val xtreamRepo: XtreamRepository,
    val playlistStore: PlaylistStore,
    val xmlEpgStore: XmlTvEpgStore,
    val epgNowNextCache: EpgNowNextCache,
    val hoveredEpgCache: HoveredEpgCache,
    val categoryPreviewCache: CategoryPreviewCache,
    val userActionPriority: UserActionPriority,
    val homeWarmupFavorites: List<FavoriteEntity>,
    val homeWarmupPlaybacks: List<PlaybackEntity>,
    val platformState: AppRootPlatformState,
    val dpadEnabled: Boolean,
    val threePaneSection: Boolean,
    val showMainMenu: Boolean,
    val sharedLiveFullscreenActive: Boolean,
    val zapPreviewLabel: String,
    val suspendNonCriticalPlaybackWork: Boolean,
    val radioSleepRemainingMs: Long,
    val dnsReady: Boolean,
    val internetReady: Boolean,
    // Controllers & helpers
    val xtreamConnection: AppRootXtreamConnection,
    val categoryActions: AppRootCategoryParentalController,
    val parentalDialogActions: AppRootParentalTargetController,
    val catalogActions: AppRootLiveRadioCatalogActions,
    val liveInfoActions: AppRootLiveInfoActions,
    val liveActions: AppRootLiveActionController,
    val liveZapActions: AppRootLiveZapActions,
    val replayActions: AppRootReplayActions,
    val sharedLiveActions: AppRootSharedLiveActions,
    val posterActions: AppRootPosterActions,
    val searchReturnActions: AppRootSearchReturnActions,
    val paneNavigationActions: AppRootPaneNavigationActions,
    val enterAppActions: AppRootEnterAppActions,
    val accountSyncActions: AppRootAccountSyncActions,
    val accountLoginActions: AppRootAccountLoginActions,
    val startupSyncActions: AppRootXtreamStartupSync,
    val startupRetryActions: AppRootXtreamStartupRetry,
    val profileConfigActions: AppRootProfileConfigActions,
    val profilePlaylistActions: AppRootProfilePlaylistActions,
    val platformActions: AppRootPlatformControlActions,
    val personActions: AppRootPersonDetailsActions,
    val playbackLaunchActions: AppRootPlaybackLaunchActions,
    val radioPlaybackActions: AppRootRadioPlaybackActions,
    val radioPauseActions: AppRootRadioPauseActions,
    val radioZapActions: AppRootRadioZapActions,
    val favoriteGroupActions: AppRootFavoriteGroupActions,
    val syncConfigActions: AppRootSyncConfigActions,
    val settingsPersistenceActions: AppRootSettingsPersistenceActions,
    val go: (Section, Boolean) -> Unit,
    val isThreePane: (Section) -> Boolean,
    val returnToLauncher: () -> Unit,
    val openDnsSettings: () -> Unit,
    val loadXtream: suspend (ContentType) -> Unit,
    val loadStreamsFor: suspend (ContentType, Int, MediaPosterSortMode) -> Unit,
    val showXtreamFromCache: suspend (ContentType, Int) -> XtreamCategory?,
    val refreshWholePlatformGroup: suspend (ContentType, String) -> Unit,
    val clearTvReplayStateForLivePlayback: () -> Unit,
    val zapFullscreenToPreviousLiveFromHistory: (String) -> Unit,
    val scheduleRecentLiveAfterDwell: (Int) -> Unit,
    val scheduleProfileDataBackup: (Boolean) -> Unit,
    val openFranceFhdGroupsDialog: () -> Unit,
    val createStreamFavoriteGroupFromDialog: (ContentType, XtreamStream, String, () -> Unit) -> Unit,
    val stopCompetingPlaybackNowForExternalVideo: () -> Unit
)
