/*
 * Decides whether a candidate match is the same work as the pending TMDB open, and records in
 * providerIdentity the identity it relied on. Cheap checks run first without a lock: a list-level
 * verdict, then a cached conflict or proof, then a bare year match. Only if none of these decides
 * does it take the startup identity lock, repeat the cache checks, and ask the Xtream API for the
 * item's tmdbId and year. reusedConflict is set whenever a cached conflict produces CONTRADICTED.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive

internal suspend fun verdict(
    requestScope: List<String>,
    providerIdentity: Ref.ObjectRef<StartupProviderWorkIdentity?>,
    pending: Ref.ObjectRef<PendingTmdbOpen>,
    yearHint: Int?,
    match: CatalogTitleIndex.Match,
    latestIdentityScope: State<List<String>>,
    lastSyncForType: Long,
    latestMovieAvailCache: State<Map<Int, TmdbCachedEntry>>,
    latestSeriesAvailCache: State<Map<Int, TmdbCachedEntry>>,
    reusedConflict: Ref.BooleanRef,
    serverUrl: String,
    username: String,
    password: String,
    userAgent: String,
): StartupWorkIdentityVerdict {
                // A cancelled request stops here before touching shared refs.
                kotlin.coroutines.coroutineContext.ensureActive()
                // A changed identity scope gives UNVERIFIED and leaves providerIdentity untouched.
                if (requestScope != latestIdentityScope.value) return@verdict StartupWorkIdentityVerdict.UNVERIFIED
                // A non-null list verdict is final, and the match's own tmdbId and year become the
                // recorded identity.
                startupListIdentityVerdict(pending.element.tmdbId, match.tmdbId)?.let { verdict ->
                    providerIdentity.element = StartupProviderWorkIdentity(tmdbId = match.tmdbId, year = match.year)
                    return@verdict verdict
                }
                // A cached conflict is checked before a proof, so it outranks one; the recorded
                // year prefers the confirmed year.
                currentConflict(
                    pending, match, lastSyncForType, yearHint,
                    latestMovieAvailCache, latestSeriesAvailCache,
                )?.let { conflict ->
                    reusedConflict.element = true
                    providerIdentity.element =
                        StartupProviderWorkIdentity(tmdbId = conflict.confirmedTmdbId, year = conflict.confirmedYear ?: conflict.year)
                    return@verdict StartupWorkIdentityVerdict.CONTRADICTED
                }
                // A cached proof gives COMPATIBLE and records its confirmed identity.
                currentProof(
                    pending, yearHint, match, lastSyncForType,
                    latestMovieAvailCache, latestSeriesAvailCache,
                )?.let { proof ->
                    providerIdentity.element =
                        StartupProviderWorkIdentity(tmdbId = proof.confirmedTmdbId, year = proof.confirmedYear ?: proof.year)
                    return@verdict StartupWorkIdentityVerdict.COMPATIBLE
                }
                // A year match alone gives COMPATIBLE without recording any identity; for example,
                // hint 2010 and match year 2010. A null hint never takes this path.
                if (yearHint != null && match.year == yearHint) return@verdict StartupWorkIdentityVerdict.COMPATIBLE
                // Re-check under the lock, since another request may have resolved the identity meanwhile.
                return withStartupIdentityRequestLock {
                    // Cancellation and scope are checked again because waiting for the lock takes
                    // time.
                    kotlin.coroutines.coroutineContext.ensureActive()
                    if (requestScope != latestIdentityScope.value) {
                        return@withStartupIdentityRequestLock StartupWorkIdentityVerdict.UNVERIFIED
                    }
                    currentConflict(
                        pending, match, lastSyncForType, yearHint,
                        latestMovieAvailCache, latestSeriesAvailCache,
                    )?.let { conflict ->
                        reusedConflict.element = true
                        providerIdentity.element =
                            StartupProviderWorkIdentity(tmdbId = conflict.confirmedTmdbId, year = conflict.confirmedYear ?: conflict.year)
                        return@withStartupIdentityRequestLock StartupWorkIdentityVerdict.CONTRADICTED
                    }
                    currentProof(
                        pending, yearHint, match, lastSyncForType,
                        latestMovieAvailCache, latestSeriesAvailCache,
                    )?.let { proof ->
                        providerIdentity.element =
                            StartupProviderWorkIdentity(tmdbId = proof.confirmedTmdbId, year = proof.confirmedYear ?: proof.year)
                        return@withStartupIdentityRequestLock StartupWorkIdentityVerdict.COMPATIBLE
                    }
                    // The lambda fetches the identity from the provider, and it yields null when
                    // the credentials are invalid or the details call returns nothing.
                    verifyStartupWorkIdentity(
                        pending.element.tmdbId, yearHint, match.year, candidateTmdbId = match.tmdbId,
                    ) {
                        val api = XtreamApi(serverUrl, username, password, userAgent)
                        if (!api.isValidCreds()) return@verifyStartupWorkIdentity null
                        // Movies use VOD info and series use series details, both with
                        // adultParentalControlEnabled set to true.
                        val identity = when (pending.element.type) {
                            StartupPosterType.MOVIE -> api.getVodInfo(match.id, adultParentalControlEnabled = true)
                                .second?.let { StartupProviderWorkIdentity(it.tmdbId, TitleNormalizer.parseYear(it.year)) }
                            StartupPosterType.SERIES -> api.getSeriesDetails(match.id, adultParentalControlEnabled = true)
                                .second?.info?.let { StartupProviderWorkIdentity(it.tmdbId, TitleNormalizer.parseYear(it.year)) }
                        }
                        // With valid credentials, providerIdentity is overwritten with the fetched
                        // result, even when that result is null.
                        providerIdentity.element = identity
                        identity
                    }
                }
}
