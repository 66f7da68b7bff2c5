/*
 * Lays out the main screen layer in Compose: an optional Home background, then a row holding the
 * left menu and a content box with the section body and the dialogs host. A preview key handler on
 * the outer box acts on remote search and media keys on key release, before focused children see
 * them. Most parameters are passed straight through. The MutableState holders are both unwrapped
 * and handed on as holders, so AppRootMainContentDialogsHost can show their current values and
 * also write to them. The left menu is placed in one of two ways: inline in the row, or drawn from
 * inside the content box over a strip that a spacer reserves.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.UserDao
import kotlinx.coroutines.CoroutineScope

/**
 * The parameters mix plain snapshots, callbacks and MutableState holders, and some are renamed on
 * the way to the dialogs host: onFlag becomes onLiveFlag, onDismiss becomes onParentalChanged,
 * isAllowed and isLocked become isParentalAllowed and isParentalLocked, and loadCategory becomes
 * onLoadCategory.
 */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
@Composable
internal fun AppRootMainContentLayerHost(
    section: Section,
    state: AppRootUiState,
    preferences: SharedPreferences,
    context: Context,
    userDao: UserDao,
    iptvDao: IptvDao,
    scope: CoroutineScope,
    serverUrl: String,
    username: String,
    liveTitle: String,
    liveSubtitle: String,
    nowPlayingId: Long?,
    playingItem: PlayingItem?,
    radioNowPlaying: RadioNowPlaying?,
    livePreviewState: LivePreviewState?,
    onIndexSelected: (Int) -> Unit,
    liveEnabled: Boolean,
    leftMenuVisible: Boolean,
    fullBleed: Boolean,
    selectedIndex: Int,
    contentPadding: Dp,
    menuPadding: Dp,
    shape: Shape,
    menuWeight: Float,
    playingVisible: Boolean,
    backgroundUrls: List<String>,
    backgroundSeed: Long,
    loadingOverlay: Pair<String, Float>?,
    errorOverlay: Pair<String, Float>?,
    focusRequester: FocusRequester,
    liveStreamRequest: MutableState<StreamManageRequest?>,
    vodStreamRequest: MutableState<StreamManageRequest?>,
    liveStream: MutableState<XtreamStream?>,
    franceFhdCandidates: MutableState<List<FranceFhdSubGroupCandidate>>,
    vodStream: MutableState<XtreamStream?>,
    seriesStreamRequest: MutableState<StreamManageRequest?>,
    liveCategoryRequest: MutableState<CategoryManageRequest?>,
    seriesStream: MutableState<XtreamStream?>,
    radioStream: MutableState<XtreamStream?>,
    vodCategoryRequest: MutableState<CategoryManageRequest?>,
    seriesCategoryRequest: MutableState<CategoryManageRequest?>,
    radioCategoryRequest: MutableState<CategoryManageRequest?>,
    categories: MutableState<List<XtreamCategory>>,
    selectedCategoryIndex: MutableState<Int>,
    streams: MutableState<List<XtreamStream>>,
    playbackState: AppRootPlaybackUiState,
    focusedIndex: MutableState<Int>,
    focusedRow: MutableState<Int>,
    searchVisible: MutableState<Boolean>,
    onOpenSearch: () -> Unit,
    onSectionSelected: (Section) -> Unit,
    onOpenSearchFromHome: () -> Unit,
    onHomeSectionSelected: (Section) -> Unit,
    toggleRadioBackgroundPlayback: (Boolean?) -> Boolean,
    onPlayingItemChanged: (PlayingItem) -> Unit,
    showParentalDialog: MutableState<Boolean>,
    showRenameDialog: MutableState<Boolean>,
    showDeleteDialog: MutableState<Boolean>,
    onManageAction: (ContentType, XtreamStream, String?, () -> Unit) -> Unit,
    categoryParentalController: AppRootCategoryParentalController,
    liveRadioCatalogActions: AppRootLiveRadioCatalogActions,
    onRefresh: () -> Unit,
    onLoadCategoryStreams: suspend (ContentType, Int) -> Unit,
    loadCategory: suspend (ContentType, Int) -> XtreamCategory?,
    onParentalTarget: (ParentalTarget) -> Unit,
    onFlag: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    isAllowed: (String, Int) -> Boolean,
    isLocked: (String, Int) -> Boolean,
    onOpenFranceFhdGroups: () -> Unit = {},
    fallbackContent: @Composable () -> Unit
) {
    // Requires both an item and playingVisible. An item that exists but is hidden falls through to
    // the rotating background instead, and that background is then disabled because playingItem is
    // non-null.
    val showThemedBackground = playingItem != null && playingVisible
    // The handler is rebuilt only when one of these keys changes. It reads state.showStartup
    // through the captured state, so state must stay a key.
    val onPreviewKey = remember(playingItem, state, onOpenSearch, radioNowPlaying, toggleRadioBackgroundPlayback) {
        { keyEvent: KeyEvent ->
            if (keyEvent.type != KeyEventType.KeyUp) {
                // Only key-up is acted on, so every key-down passes through to the focused
                // children untouched.
                false
            } else if (keyEvent.isRemoteSearchKey() && playingItem == null && !state.showStartup) {
                // The search key opens search only when nothing is playing and the startup screen
                // is not shown. Otherwise it falls into the radio check below, which consumes it
                // only if that check applies.
                onOpenSearch()
                // Returning true consumes the release, so the focused item never sees it.
                true
            } else if (playingItem?.contentType != "RADIO" && radioNowPlaying != null) {
                // Reached when background radio is playing and the foreground item is not RADIO
                // content, including when nothing is in the foreground. The consumed flag is
                // whatever toggleRadioBackgroundPlayback returns.
                when {
                    // Each media key is matched both through the remote helper and by its Compose
                    // Key constant. Play/pause passes null, play passes true and pause passes
                    // false.
                    keyEvent.isRemoteMediaPlayPauseKey() || keyEvent.key == Key.MediaPlayPause ->
                        toggleRadioBackgroundPlayback(null)
                    keyEvent.isRemoteMediaPlayKey() || keyEvent.key == Key.MediaPlay ->
                        toggleRadioBackgroundPlayback(true)
                    keyEvent.isRemoteMediaPauseKey() || keyEvent.key == Key.MediaPause ->
                        toggleRadioBackgroundPlayback(false)
                    else -> false
                }
            } else {
                // With no background radio, or with a RADIO item in front, media keys are left to
                // the focused content.
                false
            }
        }
    }
    // onPreviewKeyEvent runs before focused children see the event, so a key this handler consumes
    // never reaches the focused item. Under a playing item the layer lets no focus in (D-pad or request).
    Box(
        modifier = Modifier
            .fillMaxSize()
            .focusProperties { enter = { if (playingVisible) FocusRequester.Cancel else FocusRequester.Default } }
            .focusGroup()
            .onPreviewKeyEvent(onPreviewKey),
        contentAlignment = Alignment.TopStart
    ) {
        // Backgrounds are drawn only for Home. They come first in this Box, so the row paints over
        // them.
        if (section == Section.HOME) {
            if (showThemedBackground) {
                // A playing, visible item replaces the rotating images with a flat themed fill.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(
                            PosterFocusStyle.themed(Color(0xFF05070D))
                        )
                )
            } else {
                // The images rotate only when nothing plays, startup is done and none of the
                // loading, error, startup-delay or home-environment overlays is up. Otherwise the
                // image rotation is passed enabled = false.
                RotatingHomeBackground(
                    imageUrls = backgroundUrls,
                    selectionSeed = backgroundSeed,
                    enabled = section == Section.HOME && playingItem == null && !state.showStartup && loadingOverlay == null && errorOverlay == null && state.startupDelayOverlay == null && state.homeEnvironmentOverlay == null,
                    modifier = Modifier.matchParentSize()
                )
                // A black layer at 50% alpha dims whatever the rotating background shows.
                Box(modifier = Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.50f)))
            }
        }
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(contentPadding),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Example: VOD, full-bleed, with selectedIndex 0 gives the compact layout. The same
            // section with selectedIndex 1 gives the inline menu.
            val compactVodSeriesMenu = (section == Section.VOD || section == Section.SERIES) && fullBleed && selectedIndex == 0
            // A TV item whose contentType is null counts as fullscreen without a playlist. A null
            // item, or live disabled, keeps the normal body.
            val tvFullscreenNoPlaylist = liveEnabled && section == Section.TV && playingItem != null && playingItem.contentType == null
            // In compact mode the menu host gets weight 1 and the content box loses its inner
            // padding.
            val menuWeightForRender = if (compactVodSeriesMenu) 1f else menuWeight
            val menuPaddingForRender = if (compactVodSeriesMenu) 0.dp else menuPadding
            if (leftMenuVisible && compactVodSeriesMenu) {
                // Holds the width the compact menu covers, 222dp plus menuPadding. Because of
                // this, the weighted content box starts to the right of that strip.
                Spacer(modifier = Modifier.width(222.dp + menuPadding))
            }
            if (leftMenuVisible && !compactVodSeriesMenu) {
                // In the row, with zIndex 2, the inline menu draws above the content box sibling.
                // Its start, top and bottom are padded by menuPadding, with no end padding.
                Box(
                    modifier = Modifier
                        .zIndex(2f)
                        .padding(start = menuPadding, top = menuPadding, end = 0.dp, bottom = menuPadding),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Inline menu wired to the regular search and section callbacks.
                    AppRootLeftMenuHost(
                        section = section,
                        state = state,
                        focusRequester = focusRequester,
                        menuWeight = menuWeightForRender,
                        liveTitle = liveTitle,
                        liveSubtitle = liveSubtitle,
                        nowPlayingId = nowPlayingId,
                        iptvDao = iptvDao,
                        onOpenSearch = onOpenSearch,
                        onSectionSelected = onSectionSelected,
                        contentKey = "left_menu_live"
                    )
                }
            }
            // Weight 1 fills whatever width the menu or spacer leaves. The shape clips only when
            // not full-bleed. Every branch of the when below yields Transparent, so the shape only
            // matters for the clip.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .then(if (fullBleed) Modifier else Modifier.clip(shape))
                    .background(
                        when (section) {
                            Section.HOME -> Color.Transparent
                            Section.VOD, Section.SERIES -> Color.Transparent
                            else -> Color.Transparent
                        },
                        shape
                    )
                    .padding(menuPaddingForRender),
                contentAlignment = Alignment.TopStart
            ) {
                // The themed fill takes the body's place, so fallbackContent is not composed at
                // all in this case.
                if (tvFullscreenNoPlaylist) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(PosterFocusStyle.themed(Color(0xFF05070D)))
                    )
                } else {
                    // Drawn before the dialogs host, so dialogs composed below paint over the
                    // section body.
                    fallbackContent()
                }
                // Reading each .value here ties this composable's recomposition to those states.
                // The matching *State holders let the host change them, for example to clear a
                // request.
                AppRootMainContentDialogsHost(
                    liveFlagRequest = liveStreamRequest.value,
                    vodFlagRequest = vodStreamRequest.value,
                    liveFlagStream = liveStream.value,
                    liveFranceFhdFlagCandidates = franceFhdCandidates.value,
                    vodFlagStream = vodStream.value,
                    seriesFlagRequest = seriesStreamRequest.value,
                    liveCategoryFlagRequest = liveCategoryRequest.value,
                    seriesFlagStream = seriesStream.value,
                    radioFlagStream = radioStream.value,
                    vodCategoryFlagRequest = vodCategoryRequest.value,
                    seriesCategoryFlagRequest = seriesCategoryRequest.value,
                    radioCategoryFlagRequest = radioCategoryRequest.value,
                    preferences = preferences,
                    context = context,
                    serverUrl = serverUrl,
                    username = username,
                    uiState = state,
                    userDao = userDao,
                    scope = scope,
                    categories = categories.value,
                    selectedCategoryIndex = selectedCategoryIndex.value,
                    streams = streams.value,
                    playingItem = playingItem,
                    liveRadioNowPlaying = radioNowPlaying,
                    livePreviewState = livePreviewState,
                    playbackState = playbackState,
                    focusedIndex = focusedIndex.value,
                    focusedRow = focusedRow.value,
                    searchOpen = searchVisible.value,
                    liveFlagRequestState = liveStreamRequest,
                    vodFlagRequestState = vodStreamRequest,
                    vodFlagStreamState = vodStream,
                    radioFlagStreamState = radioStream,
                    liveFlagStreamState = liveStream,
                    seriesFlagStreamState = seriesStream,
                    liveFranceFhdFlagCandidatesState = franceFhdCandidates,
                    seriesFlagRequestState = seriesStreamRequest,
                    liveCategoryFlagRequestState = liveCategoryRequest,
                    vodCategoryFlagRequestState = vodCategoryRequest,
                    seriesCategoryFlagRequestState = seriesCategoryRequest,
                    radioCategoryFlagRequestState = radioCategoryRequest,
                    categoriesState = categories,
                    selectedCategoryIndexState = selectedCategoryIndex,
                    streamsState = streams,
                    onPlayingItemChanged = onPlayingItemChanged,
                    onIndexChanged = onIndexSelected,
                    focusedIndexState = focusedIndex,
                    focusedRowState = focusedRow,
                    showParentalDialogState = showParentalDialog,
                    searchOpenState = searchVisible,
                    showRenameDialogState = showRenameDialog,
                    showDeleteDialogState = showDeleteDialog,
                    onManageAction = onManageAction,
                    categoryParentalController = categoryParentalController,
                    liveRadioCatalogActions = liveRadioCatalogActions,
                    onRefresh = onRefresh,
                    onLoadCategoryStreams = onLoadCategoryStreams,
                    onLoadCategory = loadCategory,
                    onParentalTarget = onParentalTarget,
                    onLiveFlag = onFlag,
                    onParentalChanged = onDismiss,
                    isParentalAllowed = isAllowed,
                    isParentalLocked = isLocked,
                    onOpenFranceFhdGroups = onOpenFranceFhdGroups
                )
                // Placed last and at zIndex 2 so the compact menu draws above both the content and
                // the dialogs host in this box; shifted back over the row's start, into the strip
                // reserved for it.
                if (leftMenuVisible && compactVodSeriesMenu) {
                    // Example with menuPadding 16dp and contentPadding 24dp. The content box
                    // starts at 24 + 222 + 16 = 262dp from the outer edge. The offset of -262dp
                    // brings this Box back to the edge. Its own padding of 24dp and then 16dp
                    // places the menu at 40dp, the same spot the inline menu takes.
                    Box(
                        modifier = Modifier
                            .offset(x = -(222.dp + menuPadding + contentPadding))
                            .fillMaxHeight()
                            .padding(contentPadding)
                            .padding(start = menuPadding, top = menuPadding, end = 0.dp, bottom = menuPadding)
                            .zIndex(2f),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Compact menu wired to the Home variants of the search and section
                        // callbacks, with its own contentKey.
                        AppRootLeftMenuHost(
                            section = section,
                            state = state,
                            focusRequester = focusRequester,
                            menuWeight = menuWeightForRender,
                            liveTitle = liveTitle,
                            liveSubtitle = liveSubtitle,
                            nowPlayingId = nowPlayingId,
                            iptvDao = iptvDao,
                            onOpenSearch = onOpenSearchFromHome,
                            onSectionSelected = onHomeSectionSelected,
                            contentKey = "home_live_fullscreen"
                        )
                    }
                }
            }
        }
    }
}
