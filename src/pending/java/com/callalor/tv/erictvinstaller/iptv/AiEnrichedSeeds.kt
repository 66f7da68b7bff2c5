/*
 * Builds the candidate stream list for an AI search from five seed sources. The sources are
 * queried one after another, not in parallel, and the results are concatenated. No deduplication
 * happens here, so a stream returned by several sources appears more than once.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

import java.util.concurrent.CancellationException

// Each seed source is optional: a failing source contributes an empty list, cancellation is propagated.
internal suspend fun aiEnrichedSeeds(
    dao: IptvDao,
    normalizedQuery: String,
    genreQueryText: String,
    originalQuestion: String,
    prefs: SharedPreferences
): List<StreamEntity> {
    val platformSeed: List<StreamEntity> = try {
        appRootAiPlatformCandidateSeed(dao, genreQueryText, 120)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        emptyList()
    }
    val personSeed: List<StreamEntity> = try {
        appRootAiPersonCandidateSeed(dao, originalQuestion, genreQueryText, 80)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        emptyList()
    }
    val genreSeed: List<StreamEntity> = try {
        // The genre seed alone is given null and an empty list as its third and fourth arguments.
        appRootAiGenreCandidateSeed(dao, genreQueryText, null, emptyList(), 100)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        emptyList()
    }
    val categorySeed: List<StreamEntity> = try {
        appRootAiCategoryCandidateSeed(dao, originalQuestion, genreQueryText, 80)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        emptyList()
    }
    // The cached home selection is read only when the normalized query shows advice or tonight
    // intent. Otherwise it contributes nothing.
    val selectionSeed: List<StreamEntity> = if (appRootAiHasAdviceIntent(normalizedQuery) || appRootAiHasTonightIntent(normalizedQuery)) {
        try {
            HomeAiSelectionSection.cachedSelectionStreams(prefs, dao)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
    } else {
        emptyList()
    }
    // Concatenation order puts selection streams first, then platform, person, genre and category
    // results. Any consumer reading from the front sees them in that order.
    return selectionSeed + platformSeed + personSeed + genreSeed + categorySeed
}
