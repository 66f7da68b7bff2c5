/*
 * Asks the Xtream provider for one candidate's TMDB id and year during startup, returning null
 * when the focused identity is no longer unconfirmed or the shared throttle refuses. Eligibility
 * checks and request recording run on the main thread. The throttle is then reserved for the
 * network lookup, and the candidate is marked completed afterwards.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

internal suspend fun resolveStartupBackgroundIdentity(
    serverUrl: String,
    username: String,
    password: String,
    userAgent: String,
    key: String,
    candidate: TmdbCachedVariant,
    type: ContentType,
    stillCurrent: () -> Boolean,
    hasPriority: () -> Boolean,
    interest: StartupFocusedIdentityInterest,
    baseTitles: List<String>,
    cache: () -> TmdbCachedEntry?,
    revision: Long,
    recordRequest: () -> Boolean
): StartupProviderWorkIdentity? {
    // Checks cancellation before switching to the main thread, so a cancelled job does no
    // eligibility work and records nothing.
    coroutineContext.ensureActive()
    // Eligibility is checked and the request recorded on the main thread.
    val eligible = withContext(Dispatchers.Main.immediate) {
        // The chain short-circuits, so recordRequest runs only after every earlier check passes;
        // cache() is read separately for each check, each time with a fresh wall-clock time.
        stillCurrent() && hasPriority() && startupFocusedIdentityUnconfirmedCache(
            interest,
            baseTitles,
            cache(),
            revision,
            System.currentTimeMillis()
        ) != null && startupFocusedIdentityCandidateStillCurrent(
            interest,
            candidate,
            cache(),
            revision,
            System.currentTimeMillis()
        ) && StartupFocusedIdentityRequests.throttle.isDue(key, SystemClock.elapsedRealtime()) &&
            recordRequest()
    }
    if (!eligible) return null
    val detailApiVal = XtreamApi(serverUrl, username, password, userAgent)
    if (!detailApiVal.isValidCreds()) return null
    // A second throttle gate after isDue, taken with a fresh elapsed time; when it fails, no
    // provider call is made.
    if (!StartupFocusedIdentityRequests.throttle.reserve(
            key,
            SystemClock.elapsedRealtime(),
            candidate.streamId
        )
    ) {
        return null
    }
    val identity = try {
        // Any type other than VOD goes through series details; a null second component gives a
        // null identity.
        if (type == ContentType.VOD) {
            detailApiVal.getVodInfo(candidate.streamId, true).second?.let {
                StartupProviderWorkIdentity(it.tmdbId, TitleNormalizer.parseYear(it.year))
            }
        } else {
            detailApiVal.getSeriesDetails(candidate.streamId, true).second?.info?.let {
                StartupProviderWorkIdentity(it.tmdbId, TitleNormalizer.parseYear(it.year))
            }
        }
    } finally {
        // Runs even when the lookup throws, so a failed request still marks the candidate
        // completed.
        StartupFocusedIdentityRequests.throttle.markCandidateCompleted(
            key,
            candidate,
            SystemClock.elapsedRealtime()
        )
    }
    // A cancellation during the lookup throws here instead of returning the fetched identity.
    coroutineContext.ensureActive()
    return identity
}
