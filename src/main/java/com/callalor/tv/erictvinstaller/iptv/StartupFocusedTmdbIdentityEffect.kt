/*
 * Looks up the provider's TMDB id and release year for one catalogue stream that matches a focused
 * startup poster, and publishes that identity only if nothing relevant changed during the lookup.
 * The flow runs in order: check currency and throttle, filter the cached variants against the
 * database, let the throttle pick one candidate, reserve it under a shared lock, query the Xtream
 * API, classify the answer, recheck the database and live state, then publish. Shared state lives
 * in StartupFocusedIdentityRequests, whose throttle and foreground tracker are keyed by key. The
 * catalogue revision is read from SharedPreferences through CatalogGenerationStore.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import android.os.SystemClock

import androidx.compose.runtime.State

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * The only output is one call to publish.value. Every early return, and every exception other than
 * cancellation, ends without publishing.
 */
internal suspend fun startupFocusedTmdbIdentityEffect(
    key: String,
    revision: Long,
    selected: StartupFocusedIdentityInterest,
    expectedYear: Int?,
    interestScope: StartupFocusedIdentityScope,
    prefs: SharedPreferences,
    playlistId: String,
    prefix: String,
    profileId: String,
    visibility: ContentVisibilityState,
    currentScope: State<StartupFocusedIdentityScope>,
    currentTarget: State<StartupPosterClick?>,
    currentCache: State<TmdbCachedEntry?>,
    catalogDao: IptvDao,
    type: ContentType,
    serverUrl: String,
    username: String,
    password: String,
    userAgent: String,
    publish: State<(StartupPosterType, Int, TmdbCachedVariant, StartupWorkIdentityVerdict) -> Unit>,
) {
    try {
        val startupCurrent =
            stillCurrent(interestScope, prefs, playlistId, prefix, revision, profileId, visibility, currentScope)
        if (!startupCurrent) return
        // The throttle is checked with elapsedRealtime, a monotonic clock, so changes to the wall
        // clock do not affect when a key becomes due again.
        if (!StartupFocusedIdentityRequests.throttle.isDue(key, SystemClock.elapsedRealtime())) return
        val cached = unconfirmedCache(selected, revision, currentTarget, currentCache) ?: return
        val officialTitles = startupOfficialTitleCandidates(
            currentTarget.value?.item?.titleCandidates.orEmpty(),
            cached,
            revision,
            System.currentTimeMillis(),
        )
        // Only the first six cached variants are considered. Their ids are deduplicated before the
        // database read, so a repeated stream id is fetched once.
        val candidates = withContext(Dispatchers.IO) {
            val cachedById =
                catalogDao.getStreamsByIds(type.name, cached.variants.take(6).map(TmdbCachedVariant::streamId).distinct())
                    .associateBy { it.id }
            cached.variants.take(6).mapNotNull { candidate ->
                val stream = cachedById[candidate.streamId] ?: return@mapNotNull null
                val normalized = TitleNormalizer.normalize(stream.name)
                // The catalogue's year field takes priority. When it cannot be parsed, the year
                // taken from the normalised name is used instead.
                val year = TitleNormalizer.parseYear(stream.year) ?: normalized.year
                // A candidate survives only if all of these hold: the stream has no positive
                // tmdbId yet, its name and year still equal what the variant recorded, a request
                // is still needed, and the disposition is VISIBLE.
                val stillCurrent = (stream.tmdbId ?: 0) <= 0 &&
                    stream.name == candidate.displayName &&
                    year == candidate.year &&
                    startupFocusIdentityNeedsRequest(
                        catalogueYear = year,
                        alreadyConfirmed = false,
                        confirmedTmdbId = candidate.confirmedTmdbId,
                        expectedTmdbId = selected.tmdbId,
                        expectedYear = expectedYear,
                        observedYear = candidate.confirmedYear,
                    ) &&
                    startupCandidateDisposition(
                        isActive = stream.isActive,
                        expectedTitleKeys = if (startupOfficialTitleMatches(stream.name, officialTitles)) {
                            // The stream's own title key counts as expected only when its name
                            // matches an official title. Otherwise the expected set is empty.
                            setOf(normalized.key)
                        } else {
                            emptySet()
                        },
                        currentTitleKey = normalized.key,
                        expectedYear = expectedYear,
                        currentYear = year,
                        visibleInProfile = ContentVisibilityFilter.isVisible(visibility, stream),
                    ) == StartupCandidateDisposition.VISIBLE
                candidate.takeIf { stillCurrent }
            }
        }
        val throttle = StartupFocusedIdentityRequests.throttle
        // The throttle chooses which of the surviving ids to try next. A null result means there
        // is no candidate to query.
        val streamId =
            throttle.nextCandidate(key, candidates.map(TmdbCachedVariant::streamId)) ?: return
        val variant = candidates.firstOrNull { it.streamId == streamId } ?: return
        // This enter call is paired with leave in the finally block below, so the key is released
        // on early return, on failure and on cancellation.
        StartupFocusedIdentityRequests.foreground.enter(key)
        val identity = try {
            withContext(Dispatchers.IO) {
                // Requests are serialised by this lock. Because state may change while a caller
                // waits, the currency checks are repeated inside it.
                withStartupIdentityRequestLock {
                    currentCoroutineContext().ensureActive()
                val currentCandidate = stillCurrent(
                    interestScope,
                    prefs,
                    playlistId,
                    prefix,
                    revision,
                    profileId,
                    visibility,
                    currentScope,
                )
                // The throttle reservation is last in the chain, so a slot is reserved only after
                // every other check has passed. Any false result returns null without a network
                // call.
                val reserved = currentCandidate &&
                    unconfirmedCache(selected, revision, currentTarget, currentCache) != null &&
                    startupFocusedIdentityCandidateStillCurrent(
                        interest = selected,
                        candidate = variant,
                        cached = currentCache.value,
                        revision = revision,
                        nowMs = System.currentTimeMillis(),
                    ) &&
                    StartupFocusedIdentityRequests.throttle.reserve(
                        key = key,
                        nowMs = SystemClock.elapsedRealtime(),
                        candidateId = variant.streamId,
                    )
                if (!reserved) return@withStartupIdentityRequestLock null
                val api = XtreamApi(serverUrl, username, password, userAgent)
                // Invalid credentials give a null identity, and no detail request is made.
                if (!api.isValidCreds()) return@withStartupIdentityRequestLock null
                try {
                    if (type == ContentType.VOD) {
                        api.getVodInfo(variant.streamId, bypassCache = true).second?.let {
                            StartupProviderWorkIdentity(it.tmdbId, TitleNormalizer.parseYear(it.year))
                        }
                    } else {
                        api.getSeriesDetails(variant.streamId, bypassCache = true).second?.info?.let {
                            StartupProviderWorkIdentity(it.tmdbId, TitleNormalizer.parseYear(it.year))
                        }
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (e: Exception) {
                    null
                } finally {
                    // This runs on success, failure and cancellation alike, so the throttle always
                    // records the attempt on this candidate.
                    StartupFocusedIdentityRequests.throttle.markCandidateCompleted(
                        key = key,
                        candidate = variant,
                        nowMs = SystemClock.elapsedRealtime(),
                    )
                }.also { currentCoroutineContext().ensureActive() }
                }
            }
        } finally {
            StartupFocusedIdentityRequests.foreground.leave(key)
        } ?: return
        currentCoroutineContext().ensureActive()
        // An UNVERIFIED verdict stops the flow on the next check, so that outcome is never
        // published.
        val verdict = classifyStartupProviderIdentity(selected.tmdbId, expectedYear, identity)
        val resultCurrent =
            stillCurrent(interestScope, prefs, playlistId, prefix, revision, profileId, visibility, currentScope) &&
                verdict != StartupWorkIdentityVerdict.UNVERIFIED
        if (!resultCurrent) return
        // The stream is re-read after the network call. It must still be active, carry the same
        // name and year, and be visible in the profile. A missing stream yields false.
        val unchangedNow = withContext(Dispatchers.IO) {
            catalogDao.getStreamById(type.name, variant.streamId)?.let { stream ->
                stream.isActive &&
                    stream.name == variant.displayName &&
                    (TitleNormalizer.parseYear(stream.year) ?: TitleNormalizer.normalize(stream.name).year) ==
                    variant.year &&
                    ContentVisibilityFilter.isVisible(visibility, stream)
            } == true
        }
        currentCoroutineContext().ensureActive()
        if (
            unchangedNow &&
            stillCurrent(interestScope, prefs, playlistId, prefix, revision, profileId, visibility, currentScope) &&
            startupFocusedIdentityCandidateStillCurrent(
                interest = selected,
                candidate = variant,
                cached = currentCache.value,
                revision = revision,
                nowMs = System.currentTimeMillis(),
            )
        ) {
            // Out-of-range values are dropped before publishing. For example, a provider tmdbId of
            // 0 or -1 becomes null, and a year of 0 or 2500 becomes null, because only 1800..2200
            // is kept.
            publish.value(
                selected.type,
                selected.tmdbId,
                variant.copy(
                    confirmedTmdbId = identity.tmdbId?.takeIf { it > 0 },
                    confirmedYear = identity.year?.takeIf { it in 1800..2200 },
                ),
                verdict,
            )
        }
    } catch (cancelled: CancellationException) {
        // Rethrowing keeps structured cancellation working. Other exceptions fall through to the
        // empty handler below.
        throw cancelled
    } catch (e: Exception) {
        // Any other failure ends the lookup without publishing an identity.
    }
}

/**
 * The live target titles and cache are read at call time, so the calls before and inside the lock
 * can see different values.
 */
private fun unconfirmedCache(
    interest: StartupFocusedIdentityInterest,
    revision: Long,
    currentTarget: State<StartupPosterClick?>,
    currentCache: State<TmdbCachedEntry?>,
): TmdbCachedEntry? =
    startupFocusedIdentityUnconfirmedCache(
        interest = interest,
        baseTitles = currentTarget.value?.item?.titleCandidates.orEmpty(),
        cached = currentCache.value,
        revision = revision,
        nowMs = System.currentTimeMillis(),
    )

/** Same interest scope as when the lookup started, and the catalogue still at the same revision. */
private fun stillCurrent(
    interestScope: StartupFocusedIdentityScope,
    prefs: SharedPreferences,
    playlistId: String,
    prefix: String,
    revision: Long,
    profileId: String,
    visibility: ContentVisibilityState,
    currentScope: State<StartupFocusedIdentityScope>,
): Boolean =
    interestScope.enabled && currentScope.value == interestScope && interestScope.profileId == profileId &&
        CatalogGenerationStore.read(prefs, playlistId, prefix) == revision
