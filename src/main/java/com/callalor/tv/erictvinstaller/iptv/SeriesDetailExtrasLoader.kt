/*
 * Fills Compose state holders with TMDb extras for one series detail screen, using a cached record
 * when it is still current and otherwise resolving live. The cache key combines the series id, a
 * playlist hash, and the title, year and ids from both the details and the catalog entry. A cached
 * record whose candidate ids fail the identity check against the provider's TMDb id is removed and
 * ignored. On a miss, the holders are cleared before the live call, so the previous series' values
 * are not left showing.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Charge les extras TMDb de la série : depuis le cache s'il est à jour, sinon par résolution TMDb. */
internal suspend fun loadSeriesDetailExtras(
    isPlaceholderSeriesDetails: Boolean,
    details: XtreamSeriesDetails,
    catalogEntry: PosterEntry?,
    seriesId: Int,
    context: Context,
    tmdbExtras: MutableState<TmdbClient.TmdbExtras?>,
    tmdbConfidence: MutableState<TmdbResolveConfidence?>,
    tmdbCandidateIds: MutableState<List<Int>>,
    tmdbRelatedSeriesEntries: MutableState<List<PosterEntry>>,
    fallbackTrailerItems: MutableState<List<TmdbClient.TmdbTrailer>>,
    detailExtrasCacheHit: MutableState<Boolean>,
    relatedSeriesLoading: MutableState<Boolean>
) {
    // Placeholder details leave every holder untouched.
    if (isPlaceholderSeriesDetails) return
    val resolvedTitle = details.info.title.takeIf { it.isNotBlank() } ?: catalogEntry?.title
    // Sent as an alternate search title only when it differs from the resolved title ignoring
    // case, so "Dark" against "DARK" gives null.
    val providerTitle = catalogEntry?.title?.takeIf { title ->
        title.isNotBlank() && !title.equals(resolvedTitle, ignoreCase = true)
    }
    // Falls back to the first four characters of the release date, so "2017-12-01" gives "2017".
    val resolvedYear = details.info.year ?: catalogEntry?.year ?: catalogEntry?.releaseDate?.take(4)
    val cacheKey = DetailExtrasCache.keyFor(
        ContentType.SERIES,
        seriesId,
        DetailExtrasCache.playlistHashFor(context),
        details.info.title,
        details.info.year,
        details.info.tmdbId?.toString(),
        details.info.imdbId,
        catalogEntry?.title,
        catalogEntry?.year,
        catalogEntry?.releaseDate
    )
    // The catalog id counts only if the entry is this same series and the id is positive;
    // otherwise the provider list is read.
    val catalogProviderTmdbId = catalogEntry?.takeIf { it.id == seriesId }?.providerTmdbId
    val providerTmdbId = catalogProviderTmdbId?.takeIf { it > 0 }
        ?: readProviderListTmdbId(context, ContentType.SERIES, seriesId)
    val cached = withContext(Dispatchers.IO) {
        loadCachedDetailExtras(context, cacheKey)
    }
    val current = cached?.takeIf {
        CatalogArtworkIdentityPolicy.detailExtrasAreCurrent(providerTmdbId, it.candidateIds)
    }
    if (cached != null && current == null) {
        Log.i(
            "EricTV.habillage",
            "fiche gardee refaite type=SERIES flux=$seriesId numero=$providerTmdbId gardee=${cached.candidateIds}"
        )
        // Any failure during removal is captured in the Result and ignored.
        withContext(Dispatchers.IO) {
            removeCachedDetailExtras(context, cacheKey, cached)
        }
    }
    // A current record without tmdbExtras counts as a miss.
    if (current?.tmdbExtras != null) {
        tmdbExtras.value = current.tmdbExtras
        tmdbConfidence.value = current.tmdbConfidence
        tmdbCandidateIds.value = current.candidateIds
        tmdbRelatedSeriesEntries.value = current.relatedItems
        fallbackTrailerItems.value = current.fallbackTrailers
        detailExtrasCacheHit.value = true
        return
    }
    detailExtrasCacheHit.value = false
    tmdbExtras.value = null
    tmdbConfidence.value = TmdbResolveConfidence.NONE
    tmdbCandidateIds.value = emptyList()
    tmdbRelatedSeriesEntries.value = emptyList()
    relatedSeriesLoading.value = false
    fallbackTrailerItems.value = emptyList()
    val resolution = withContext(Dispatchers.IO) {
        resolveTmdbExtras(
            context,
            seriesId,
            details,
            resolvedTitle,
            providerTitle,
            resolvedYear
        )
    }
    // Related entries and fallback trailers stay empty after a live resolution here.
    tmdbExtras.value = resolution.extras
    // Confidence is NONE whenever no extras were found, even if the resolution reported one.
    tmdbConfidence.value = resolution.extras?.let { resolution.confidence ?: TmdbResolveConfidence.NONE }
        ?: TmdbResolveConfidence.NONE
    tmdbCandidateIds.value = resolution.candidateIds
}
