/*
 * Holds the app root's screen state as separate Compose snapshot fields, so a composable that
 * reads one field recomposes only when that field is reassigned. Only startupMode takes its first
 * value from the constructor; every other field starts at a fixed default, and the integer
 * counters start at zero in primitive int state.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

/**
 * UI state of the app root, held in Compose snapshot state.
 */
internal class AppRootUiState(initialStartupMode: StartupMode) {
    var pendingMainMenuShortcutAction by mutableStateOf<MainMenuShortcutAction?>(null)
    /**
     * Nullable pair that starts as null; it is replaced as a whole, so changing only the Float
     * still needs a new Pair for readers to see it.
     */
    var startupDelayOverlay by mutableStateOf<Pair<String, Float>?>(null)
    var homeEnvironmentOverlay by mutableStateOf<Pair<String, Float>?>(null)
    var suppressNextEnterLoadingOverlay by mutableStateOf(false)
    var profileEnterInFlight by mutableStateOf(false)
    /**
     * Int fields like this start at zero and use mutableIntStateOf, which stores the value without
     * boxing.
     */
    var startupProfileEnterCancelEpoch by mutableIntStateOf(0)
    var profileDataRestoreAwaitingHomeReady by mutableStateOf(false)
    /**
     * Seeded once from the constructor argument; later writes replace it, and the argument is not
     * read again.
     */
    var startupMode by mutableStateOf(initialStartupMode)
    var startupFromSettings by mutableStateOf(false)
    var showStartup by mutableStateOf(true)
    var startupDirectLaunchAttempted by mutableStateOf(false)
    var startupDirectLaunchAutoEntered by mutableStateOf(false)
    var startupFocusEpoch by mutableIntStateOf(0)
    var manualXtreamOpenSignal by mutableIntStateOf(0)
    var appUpdatePrompt by mutableStateOf<AppUpdatePrompt?>(null)
    var pendingPostLoginSubscriptionPick by mutableStateOf(false)
    var postLoginRestoreCheckTick by mutableIntStateOf(0)
    var toast by mutableStateOf<String?>(null)
    var returnToLiveWaitVisible by mutableStateOf(false)
    var appPinUnlockRequest by mutableStateOf<PinUnlockRequest?>(null)
    var categoryOrderTick by mutableIntStateOf(0)
    var streamOrderTick by mutableIntStateOf(0)
    /**
     * The set is read-only, so unlocking a category means assigning a new set, such as the current
     * set plus one id, and readers observe that new set.
     */
    var unlockedParentalCategories by mutableStateOf(setOf<String>())
    var globalSearchQuery by mutableStateOf("")
    var globalSearchRestoreFocusType by mutableStateOf<String?>(null)
    var globalSearchRestoreFocusIndex by mutableIntStateOf(0)
    /**
     * A plain val, not snapshot state: the reference never changes, so readers see changes only if
     * the holder's own members are observable.
     */
    val searchNestedReturn = SearchNestedReturnMemory()
    var globalSearchAiMode by mutableStateOf(false)
    var globalSearchAiSubmitToken by mutableIntStateOf(0)
    var globalSearchAiSubmittedQuery by mutableStateOf("")
    var globalSearchAiConversation by mutableStateOf<List<AiSearchConversationTurn>>(emptyList())
    var globalSearchResults by mutableStateOf<List<StreamEntity>>(emptyList())
    var globalSearchProgramResults by mutableStateOf<List<SearchProgramResultUi>>(emptyList())
    var globalSearchLoading by mutableStateOf(false)
    var globalSearchTmdbLoading by mutableStateOf(false)
    var globalSearchConfidencePercent by mutableStateOf<Int?>(null)
    var globalSearchAiResponse by mutableStateOf<AppRootAiSearchResponse?>(null)
    var globalSearchPersonHint by mutableStateOf<TmdbClient.TmdbCastMember?>(null)
    /**
     * Starts as XTREAM_API whatever startupMode was passed in.
     */
    var sourceMode by mutableStateOf(SourceMode.XTREAM_API)
    var pendingMediaDefaultOpen by mutableStateOf<ContentType?>(null)
    var pendingFavoritesContentType by mutableStateOf<ContentType?>(null)
    var homeEntryNonce by mutableIntStateOf(0)
    var homeTopResetNonce by mutableIntStateOf(0)
    var profileEntryNonce by mutableIntStateOf(0)
    var favoritesGroupIndex by mutableIntStateOf(0)
    var recentTick by mutableIntStateOf(0)
    var seriesUpdateAcknowledgementTick by mutableIntStateOf(0)
}
